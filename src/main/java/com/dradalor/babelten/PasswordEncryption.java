/*
 * Turns strings into AES-encrypted Base64 text and back, using a key held in the instance. encrypt
 * turns the text into bytes, encrypts them with the provider's default "AES" transformation and
 * Base64-encodes the result with its own encoder. decrypt reverses these steps through decode. The
 * constructor builds the tables both codecs rely on, and both public methods return null instead
 * of throwing.
 */
package com.dradalor.babelten;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PasswordEncryption {

	/**
	 * The same bytes serve both directions. Sixteen bytes make an AES-128 key, and text encrypted
	 * under one key value does not decrypt to its plaintext under another.
	 */
	byte[] key = new byte[] { (byte) 0x00, (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x07, 
							  (byte) 0x08, (byte) 0x09, (byte) 0x0A, (byte) 0x0B, (byte) 0x0C, (byte) 0x0D, (byte) 0x0E, (byte) 0x0F };

	private char[] tableEncode;
	/**
	 * Maps an ASCII code to its 6-bit value, with -1 for every char outside the 64 symbols, '='
	 * included; decode uses that -1 to reject input.
	 */
	private byte[] tableDecode;

	public PasswordEncryption() {
		tableEncode = new char[64];
		tableDecode = new byte[128];
		int x = 0;
		for (int i = 'A'; i <= 'Z'; i++)
			tableEncode[x++] = (char) i;
		for (int i = 'a'; i <= 'z'; i++)
			tableEncode[x++] = (char) i;
		for (int i = '0'; i <= '9'; i++)
			tableEncode[x++] = (char) i;
		tableEncode[x++] = '+';
		tableEncode[x++] = '/';

		for (int i = 0; i < tableDecode.length; i++)
			tableDecode[i] = -1;
		for (int i = 0; i < 64; i++)
			tableDecode[tableEncode[i]] = (byte) i;

	}

	public String encrypt(String plainText) {
		String encrypted = new String();
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

			// getBytes here and new String in decrypt both use the platform default charset, so
			// text round-trips when both run with the same default. A null plainText throws inside
			// the try and yields null.
			byte[] bSource = plainText.getBytes();
			byte[] bEncrypt;
			bEncrypt = cipher.doFinal( bSource );
			encrypted = encode(bEncrypt);
		} catch (Exception ex) {
			encrypted = null;
		}
		return encrypted;
	}

	public String decrypt(String encryptedString) {
		String decrypted = new String();
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);

			// Malformed Base64 makes decode throw IllegalArgumentException, which the catch turns
			// into null like any cipher failure.
			byte[] bEncrypt = decode( encryptedString );			
			byte[] bDecrypt = cipher.doFinal( bEncrypt );
			
			decrypted = new String( bDecrypt );
			
		} catch (Exception ex) {
			decrypted = null;
		}

		return decrypted;
	}

	private String encode(byte[] in) {
		int iLen = in.length;
		// For 5 input bytes, oDataLen = (20+2)/3 = 7 data chars and oLen = (7/3)*4 = 8, so one '='
		// is added.
		int oDataLen = (iLen * 4 + 2) / 3; // output length without padding
		int oLen = ((iLen + 2) / 3) * 4; // output length including padding
		char[] out = new char[oLen];
		int ip = 0;
		int op = 0;
		while (ip < iLen) {
			int i0 = in[ip++] & 0xff;
			// Missing bytes of the last group count as 0, and the op < oDataLen checks drop the
			// chars that would only encode those zeros.
			int i1 = ip < iLen ? in[ip++] & 0xff : 0;
			int i2 = ip < iLen ? in[ip++] & 0xff : 0;
			int o0 = i0 >>> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
			int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
			int o3 = i2 & 0x3F;
			out[op++] = tableEncode[o0];
			out[op++] = tableEncode[o1];
			if (op < oDataLen) {
				out[op++] = tableEncode[o2];
				if (op < oDataLen) {
					out[op++] = tableEncode[o3];
				}
			}
		}

		// Pad with '='
		while (op < oLen) {
			out[op++] = '=';
		}
		return new String(out);
	}

	private byte[] decode(String s) throws IllegalArgumentException {
		char[] in = s.toCharArray();
		int iLen = in.length;
		if (iLen % 4 != 0)
			throw new IllegalArgumentException();
		while (iLen > 0 && in[iLen - 1] == '=') {
			iLen--;
		}
		// Each 4 chars give 3 bytes: 8 chars with one '=' leave 7, so oLen = 21/4 = 5.
		int oLen = (iLen * 3) / 4;
		byte[] out = new byte[oLen];
		int ip = 0;
		int op = 0;
		while (ip < iLen) {
			int i0 = in[ip++];
			int i1 = in[ip++];
			// Positions past the stripped length read as 'A', which maps to 0, and the op < oLen
			// checks keep the bytes they would add out of the result.
			int i2 = ip < iLen ? in[ip++] : 'A';
			int i3 = ip < iLen ? in[ip++] : 'A';
			// Codes above 127 would index past the end of tableDecode, so they are rejected before
			// the lookup.
			if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127)
				throw new IllegalArgumentException();
			int b0 = tableDecode[i0];
			int b1 = tableDecode[i1];
			int b2 = tableDecode[i2];
			int b3 = tableDecode[i3];
			if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
				throw new IllegalArgumentException();
			int o0 = (b0 << 2) | (b1 >>> 4);
			int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
			int o2 = ((b2 & 3) << 6) | b3;
			out[op++] = (byte) o0;
			if (op < oLen) {
				out[op++] = (byte) o1;
				if (op < oLen) {
					out[op++] = (byte) o2;
				}
			}
		}
		return out;
	}

}
