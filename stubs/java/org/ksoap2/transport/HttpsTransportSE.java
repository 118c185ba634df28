// Stand-in for ksoap2's HttpsTransportSE: posts a SOAP 1.2 envelope to https://host:port/file
// (port -1: the default) over HttpsURLConnection with the platform's certificate checks, and reads
// the reply into the envelope. An HTTP status other than 2xx or a SOAP Fault throws an IOException.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public class HttpsTransportSE {
	private final String host;
	private final int port;
	private final String file;
	private final int timeout;

	public HttpsTransportSE(String host, int port, String file, int timeout) {
		this.host = host;
		this.port = port;
		this.file = file;
		this.timeout = timeout;
	}

	/** POSTs the envelope with Content-Type application/soap+xml; charset=utf-8; action="soapAction". */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		byte[] request = envelope.write().getBytes(StandardCharsets.UTF_8);
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https", host, port, file).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8"
					+ (soapAction != null ? "; action=\"" + soapAction + "\"" : ""));
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();
			int status = connection.getResponseCode();
			if (status / 100 != 2) {
				// a SOAP Fault (usually sent with 500) throws with its reason; anything else with the status
				InputStream error = connection.getErrorStream();
				if (error != null) {
					try {
						envelope.parse(error);
					} catch (XmlPullParserException e) {
						// not a SOAP reply
					} finally {
						error.close();
					}
				}
				throw new IOException("HTTP status " + status);
			}
			InputStream in = connection.getInputStream();
			try {
				envelope.parse(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
