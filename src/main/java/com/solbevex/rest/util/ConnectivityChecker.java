/*
 * Decides whether the network works by fetching a known page and comparing its trimmed body with
 * an expected text. Only status 200 with a matching body counts as available. Every other status
 * and any exception gives false.
 */
package com.solbevex.rest.util;

import android.util.Log;

import com.solbevex.rest.RESTRequest;
import com.solbevex.rest.RESTRequestExecutor;
import com.solbevex.rest.RESTResponse;

public class ConnectivityChecker {
	/**
	 * Public and non-final, so callers can reassign these defaults, which are used when url or
	 * pageCheck is null.
	 */
	public static String CONN_CHECK_URL= "http://service.example/ConnectivityTest/test.html";
	public static String CONN_CHECK_TEST_PAGE_BODY= "ConnectivityTest-OK";

	public static ConnectivityResponse isConnectivityAvailable(String url, String pageCheck){
		ConnectivityResponse ret=null;
		
		try {
			if (url==null){
				url=CONN_CHECK_URL;
			}
			
			if (pageCheck==null){
				pageCheck=CONN_CHECK_TEST_PAGE_BODY;
			}
			
			RESTRequest request = new RESTRequest (url);
			request.setConnectionTimeout(30*1000);
			request.setReadTimeout(30*1000);
			request.isMethodGET(true);
			
			RESTResponse restRes = RESTRequestExecutor.completeExecute(request);
			
			
			int httpResCode = restRes.getRespCode();
	
			// A 3xx status means unavailable without looking at the body.
			if ((httpResCode>=300)&&(httpResCode<400)){
				ret = new ConnectivityResponse(false, restRes);
			} else {			
			
				if (httpResCode==200){
					String body = restRes.getBody();
					
					if (body.trim().equals(pageCheck)){
						ret = new ConnectivityResponse(true, restRes);
					} else {
						ret = new ConnectivityResponse(false, restRes);
					}
				} else {
					ret = new ConnectivityResponse(false, restRes);
				}
			}	
			
		} catch(Exception e){
			// Failures, including error statuses that completeExecute reports as exceptions, give
			// false with a null RESTResponse, so callers must check for null before reading it.
			Log.e("ConnectivityResponse", "ConnectivityResponse ---> Exception: " + e.getLocalizedMessage());
			ret = new ConnectivityResponse(false, null);
		}

		return ret;
	}
}
