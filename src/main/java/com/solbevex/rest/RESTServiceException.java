/*
 * Checked exception for failed REST calls that keeps the failing request and only the cause's
 * message.
 */
package com.solbevex.rest;

public class RESTServiceException extends Exception {

	private static final long serialVersionUID = 1L;
	private RESTRequest request = null;

	public RESTServiceException(RESTRequest request, String exceptionMessage) {
		super(exceptionMessage);

		this.request = request;
	}

	public RESTRequest getRequest() {
		return request;
	}

}
