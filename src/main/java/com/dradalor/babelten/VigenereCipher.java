package com.dradalor.babelten;

public class VigenereCipher {
	private String key = "placeholderkey";
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Decipher input string and split it as specified by algorithm
	 * chrIndex(first char)-13 shift to right (or to left if negative).
	 * Deciphered string minus this shift corresponds to the user name.
	 * @param comboCry String containing ciphered user and password
	 * @return String containing extracted user name
	 */
	public String getUserName (String comboCry) {
		String combo = deCipher(comboCry); // step 0 -- decipher
		int diff = chrIndex(combo.charAt(0)) - 13; // step 1 -- compute shift
		if (combo.length() < ((diff>0)?diff:-diff)) return ""; // crude error handling, could do better here
		int len = (combo.length()-1+diff)/2; // step 2 -- compute name length
		if (diff>0) len -= diff; // step 3 -- adjust name length accounting for right shift
		String result = "";
		for(int i=1; i<len*2+1; i=i+2) // step 3 cont. -- extract name from interleaved letters
			result += combo.charAt(i);
		if (diff>0) { // step 3 cont. -- if name has been shifted back, don't forget extra chars
			for(int i=0; i<diff; i++) 
				result += combo.charAt(i+1+len*2);
		}
		return result;
	}
	
	/** 
	 * Decipher input string and split it as specified by algorithm
	 * @param comboCry String containing ciphered user and password
	 * @return String containing extracted password
	 */
	public String getPassword (String comboCry) {
		String combo = deCipher(comboCry); // step 0 -- decipher
		int diff = chrIndex(combo.charAt(0)) - 13; // step 1 -- compute shift
		if (combo.length() < ((diff>0)?diff:-diff)) return ""; // crude error handling, could do better here
		int len = (combo.length()-1+diff)/2; // step 2 -- compute name length
		if (diff>0) len -= diff; // step 3 -- adjust name length accounting for right shift
		String result = "";
		for(int i=2; i<len*2+2; i=i+2) // step 4 -- extract pwd from interleaved letters
			result += combo.charAt(i);
		if (diff<0) { // step 5 -- if pwd has been shifted back, add extra chars
			for(int i=0; i<-diff; i++) 
				result += combo.charAt(i+1+len*2);
		}
		return result;
	}
	
	/**
	 * given user name and password, compute composite and cipher it with key
	 * @param user String containing user name
	 * @param passw String containing password
	 * @return String containing ciphered user and password
	 */
	public String combineUserPassw(String user, String passw) {
		int diff = user.length()-passw.length();
		String resChiaro="";
		resChiaro += (char) ((diff+13)+'a');
		int len;
		if (user.length()>passw.length()) len = passw.length(); else len = user.length();
		String fine;
		if (user.length()>passw.length()) fine = user.substring(passw.length()); else fine = passw.substring(user.length());
		int i;
		for (i = 0; i < len; i++) {
			resChiaro+= user.charAt(i);
			resChiaro+= passw.charAt(i);
		}
		if (fine.length()>0) {
			for (i = 0; i < fine.length(); i++) {
				resChiaro += fine.charAt(i);
			}			
		}
		return cipher(resChiaro);
	}
	
	public String cipher(String tChiaro) {
		int keyPos = 0;
		String tCifrato = "";
		char tEnd;
		int crossShift = 0;
		for (int t = 0; t < tChiaro.length(); t++) {
			int shift = chrIndex(key.charAt(keyPos));
			tEnd = shiftSingle(tChiaro.charAt(t), shift+crossShift);
			tCifrato += tEnd;
			crossShift = chrIndex(tCifrato.charAt(t));
			keyPos++; keyPos %= key.length();
		}
		return tCifrato;
	}
	
	public String deCipher(String tCifrato) {
		int keyPos = 0;
		String tChiaro = "";
		char tEnd;
		int crossShift = 0;
		for (int t = 0; t < tCifrato.length(); t++) {
			int shift = chrIndex(key.charAt(keyPos));
			tEnd = shiftSingle(tCifrato.charAt(t), -shift-crossShift);
			tChiaro += tEnd;
			crossShift = chrIndex(tCifrato.charAt(t));
			keyPos++; keyPos %= key.length();
		}
		return tChiaro;
	}
	
	/**
	 * returns the order (starting from 0) within the alphabet of given character
	 * @param chr char to be "indexed"
	 * @return index of the letter, 0 for non-letters
	 */
	private int chrIndex(char chr) {
		int numA = 'A', numa = 'a';
		return (Character.isUpperCase(chr))? (chr-numA) : 
			((Character.isLowerCase(chr))? (chr-numa) : 0);
	}
	
	/**
	 * given a character and a shift distance (possible range is unlimited,
	 * shift is cycled internally) return encrypted character. letters and
	 * digits are shifted, other symbols (punctuation etc....) are returned unchanged
	 * @param in char to be ciphered
	 * @param shiftBy int shift distance
	 * @return shifted character
	 */
	private char shiftSingle(char in, int shiftBy) {
		char out = in;
		int numA = 'A', numa = 'a', num0 = '0';
		int calcola;
		if (Character.isUpperCase(in)) {
			calcola = (in+shiftBy-numA)%26;
			if (calcola<0) out = (char) (calcola + 26 + numA);
			else out = (char) (calcola + numA);
		}
		if (Character.isLowerCase(in)) {
			calcola = (in+shiftBy-numa)%26;
			if (calcola<0) out = (char) (calcola + 26 + numa);
			else out = (char) (calcola + numa);
		}
		if (Character.isDigit(in)) {
			calcola = (in+shiftBy-num0)%10;
			if (calcola<0) out = (char) (calcola + 10 + num0);
			else out = (char) (calcola + num0);
		}
		return out;
	}
}
