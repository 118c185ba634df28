package com.solbevex.rest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One HTTP call for RESTRequestExecutor. Named parameters are URL-encoded (UTF-8) as name=value
 * and joined by '&'; a parameter with an empty name is appended raw. The parameter string is the
 * query of a GET and the form body of a POST. Redirects are never followed.
 */
public class RESTRequest {

	private static final String GET = "GET";
	private static final String POST = "POST";

	private String base_url = null;
	private String method = GET;
	private StringBuilder parameters = new StringBuilder();
	private int connectionTimeout = 20 * 1000;
	private int readTimeout = 20 * 1000;
	private String userAgent = null;
	private boolean certificateVerificationActive = true;

	public RESTRequest(String url) {
		this.base_url = url;
	}

	public void isMethodGET(boolean get) {
		this.method = get ? GET : POST;
	}

	public void isMethodPOST(boolean post) {
		this.method = post ? POST : GET;
	}

	public String getMethod() {
		return method;
	}

	public String getBase_url() {
		return base_url;
	}

	public void addParameter(String name, String value) {
		if (value == null)
			value = "";
		if (parameters.length() > 0)
			parameters.append('&');
		if (name == null || name.length() == 0) {
			parameters.append(value);
		} else {
			parameters.append(encode(name)).append('=').append(encode(value));
		}
	}

	/**
	 * The encoded parameter string ("" when there is none); for a GET it is the query.
	 */
	public String getPOSTBody() {
		return parameters.toString();
	}

	/**
	 * The URL that is opened: for a GET with parameters, the base URL plus the query.
	 */
	public String requestURL() {
		if (method.equals(GET) && parameters.length() > 0) {
			return base_url + (base_url.indexOf('?') >= 0 ? "&" : "?") + parameters;
		}
		return base_url;
	}

	public boolean isCertificateVerificationActive() {
		return certificateVerificationActive;
	}

	public void setCertificateVerificationActive(boolean certificateVerificationActive) {
		this.certificateVerificationActive = certificateVerificationActive;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * A new connection, not yet connected, with method, timeouts and headers set.
	 */
	public HttpURLConnection getURLConnection() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(requestURL()).openConnection();
		connection.setRequestMethod(method);
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(connectionTimeout);
		connection.setReadTimeout(readTimeout);
		if (userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent);
		if (method.equals(POST))
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		// Without verification an HTTPS connection accepts any certificate and host name.
		if (!certificateVerificationActive && connection instanceof HttpsURLConnection) {
			HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) { }
					public void checkServerTrusted(X509Certificate[] chain, String authType) { }
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} }, null);
				httpsConnection.setSSLSocketFactory(context.getSocketFactory());
			} catch (Exception e) {
				throw new IOException(e.getLocalizedMessage());
			}
			httpsConnection.setHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
		}
		return connection;
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new IllegalStateException(e);
		}
	}
}
