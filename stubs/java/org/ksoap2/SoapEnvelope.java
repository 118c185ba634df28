// Stand-in for ksoap2's SoapEnvelope: a SOAP 1.2 envelope, written from bodyOut and read into bodyIn.
package org.ksoap2;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

public abstract class SoapEnvelope {
	public static final int VER12 = 120;
	public static final String ENV = "http://www.w3.org/2003/05/soap-envelope";

	public final int version;
	public Object bodyIn;
	public Object bodyOut;

	/** Only VER12 (SOAP 1.2) is written and read. */
	public SoapEnvelope(int version) {
		if (version != VER12) {
			throw new IllegalArgumentException("only SOAP 1.2 (VER12) is supported");
		}
		this.version = version;
	}

	/** The envelope holding bodyOut, as XML text. */
	public abstract String write();

	/** Reads a reply envelope into bodyIn; a SOAP Fault in the body throws an IOException. */
	public abstract void parse(InputStream in) throws IOException, XmlPullParserException;
}
