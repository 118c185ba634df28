/*
 * Pairs the connectivity verdict from ConnectivityChecker with the RESTResponse it was based on.
 * The response is null when the check ended in an exception. The setters let callers change either
 * part afterward.
 */
package com.solbevex.rest.util;

import com.solbevex.rest.RESTResponse;

public class ConnectivityResponse {
	private boolean isConnectivityAvailable = false;
	private RESTResponse restResponse = null;
	
	public ConnectivityResponse (boolean isConnectivityAvailable,RESTResponse restResponse){
		this.isConnectivityAvailable=isConnectivityAvailable;
		this.restResponse=restResponse;
	}

	public boolean isConnectivityAvailable() {
		return isConnectivityAvailable;
	}

	public void setConnectivityAvailable(boolean isConnectivityAvailable) {
		this.isConnectivityAvailable = isConnectivityAvailable;
	}

	public RESTResponse getRestResponse() {
		return restResponse;
	}

	public void setRestResponse(RESTResponse restResponse) {
		this.restResponse = restResponse;
	}
}
