/*
 * Runs a gateway logout as a Runnable. It first works out the logout URL, writing it into
 * BabelTenOptions as a side effect: a stored preference wins, then the URL already in the options,
 * then the web logout URL. It sends a GET with certificate verification to that URL and logs the
 * body. It then disables every configured network, disconnects, and reports state -1 to
 * MainService. The catch block runs the same teardown and the same report, so success and failure
 * both end disconnected.
 */
package com.dradalor.babelten.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.dradalor.babelten.BabelTenOptions;
import com.dradalor.babelten.MainService;
import com.dradalor.babelten.storage.WiFiNetworkPreferencesManager;
import com.solbevex.rest.RESTRequest;
import com.solbevex.rest.RESTRequestExecutor;
import com.solbevex.rest.RESTResponse;

import java.util.List;

public class DradalorWISPRWifiLogoutThread implements Runnable {
	public final static String DRADALOR_LOGOUT_ERROR_ACTION = "wifi_logout_error";
	public final static String DRADALOR_LOGOUT_SUCCESS_ACTION = "wifi_logout_success";
	
	// Error codes reported to the main service.
	public final static short UNABLE_TO_REDIRECT = 551;
	public final static short UNABLE_TO_DISCONNECT_WRONG_CODE = 552;
	public final static short UNABLE_TO_DISCONNECT = 553;
	public final static short UNABLE_TO_LOGOUT_WRONG_CODE = 554;
	public final static short UNABLE_TO_LOGOUT = 555;
	
	/**
	 * Source of the stored preferences and the WifiManager, and the receiver of the final state
	 * report.
	 */
	private MainService mainService = null;
	
	/**
	 * Set only inside logoutProcedure, just before the request is built, and reused by both the
	 * success and failure teardowns.
	 */
	private WifiManager wm;
	private ConnectivityManager cm;

	public DradalorWISPRWifiLogoutThread(MainService context) {
		mainService = context;
	}
	
	public void run() {
		main();
	}

	private void main() {
		Log.d("babelten-engine", "DradalorWISPRWifiLogoutThread: run");

		Log.d("babelten-engine", "DradalorWISPRWifiLogoutThread: start");
		
		logoutProcedure();
		
		Log.d("babelten-engine", "DradalorWISPRWifiLogoutThread: end");
	}
	
	/**
	 * The URL is chosen in a fixed order. For example, a stored "" together with an empty options
	 * value leaves BabelTenOptions holding the web logout URL for this request and for any later
	 * reader.
	 */
	private void logoutProcedure () {
		String storedLogoutUrl = null;
		RESTResponse response = null;

		try {
			Log.d("babelten-engine", "DradalorWISPRWifiLogoutThread: Reading saved logoutUrl in application network preferences ...");

	    	// Logout from the gateway.
	    	// Before proceeding we have to check if the logoutUrl was acquired successfully
	        // inspecting the current network (retrieving preferences).
			storedLogoutUrl = WiFiNetworkPreferencesManager.getStoredLastLogoutUrl(mainService);
	    	// A null and an empty stored value are treated the same and both fall through to the
	    	// options value.
	    	if((storedLogoutUrl != null) && (storedLogoutUrl.length() > 0)) {
	    		Log.d("babelten-engine", "DradalorWISPRWifiLogoutThread: Read logoutUrl in application network preferences: " + storedLogoutUrl);
	    		// Updating the urlGatewayLogout...
	    		BabelTenOptions.setUrlGatewayLogout(storedLogoutUrl);
	    	} else {
	    		Log.d("babelten-engine", "DradalorWISPRWifiLogoutThread: logout url: " + BabelTenOptions.getUrlGatewayLogout());
	    		// Only an empty options value is replaced; any non-empty value is kept as it is.
	    		if(BabelTenOptions.getUrlGatewayLogout().length() == 0 ) {
	    			Log.d("babelten-engine", "DradalorWISPRWifiLogoutThread: invalid logout url. Will use UrlWebLogout.");
	    			BabelTenOptions.setUrlGatewayLogout(BabelTenOptions.getUrlWebLogout());
	    		}
	    	}
		
	    	Log.d("babelten-engine", "DradalorWISPRWifiLogoutThread Logout: logout url: " + BabelTenOptions.getUrlGatewayLogout());
	
	        Log.d("babelten-engine", "DradalorWISPRWifiLogoutThread ---> Starting Logout");

	        // acquiring wifi manager
	        wm = (WifiManager)mainService.getSystemService(Context.WIFI_SERVICE);
	        
			// Logout request
			RESTRequest logoutRequest = new RESTRequest(BabelTenOptions.getUrlGatewayLogout());
			// Certificate verification stays on, so a gateway whose certificate fails the check
			// leads to the catch block.
			logoutRequest.setCertificateVerificationActive(true);

			logoutRequest.isMethodGET(true);
			
			// The response is only logged; nothing in it changes the teardown that follows.
			response = RESTRequestExecutor.completeExecute(logoutRequest);
			Log.d("babelten-engine", "DradalorWISPRWifiLogoutThread: Logout Response: " + response.getBody());
		
			Log.d("babelten-engine", "DradalorWISPRWifiLogoutThread: success.");
			
			// Removing any saved wireless network configuration...
	        List<WifiConfiguration> wcl = wm.getConfiguredNetworks();
	        // Disabling each saved network, and not only the current one, keeps the device from
	        // rejoining any of them by itself after the disconnect.
	        for (WifiConfiguration wc : wcl) {
	            wm.disableNetwork(wc.networkId);
	        }
	        
	        // Disconnects the current network
			wm.disconnect();
			
			// Logout was successfull and the wifi has been disconnected: let's set the application state accordingly..
	        mainService.setStateWifiDisconnected((short) -1);
			
		} catch (Exception e) {
			// Any failure lands here, from reading preferences through the request, and the same
			// teardown and state -1 follow.
			Log.e("babelten-engine", "DradalorWISPRWifiLogoutThread: Exception: " + e.getLocalizedMessage());
			
			// Removing any saved wireless network configuration...
	        List<WifiConfiguration> wcl = wm.getConfiguredNetworks();
	        for (WifiConfiguration wc : wcl) {
	            wm.disableNetwork(wc.networkId);
	        }
	        
	        // Disconnects the current network
			wm.disconnect();
			
			// The wifi has been disconnected: the application state is set without registering the error.
	        mainService.setStateWifiDisconnected((short) -1);
		} 	
	}
	
	
	private String intToAddr(int addrInt) {
		int a1 = (addrInt & 0xff);
		int a2 = (addrInt >> 8 & 0xff);
		int a3 = (addrInt >> 16 & 0xff);
		int a4 = (addrInt >> 24 & 0xff);

		String ipAddress = "";
		ipAddress += Integer.toString(a1);
		ipAddress += '.';
		ipAddress += Integer.toString(a2);
		ipAddress += '.';
		ipAddress += Integer.toString(a3);
		ipAddress += '.';
		ipAddress += Integer.toString(a4);

		return ipAddress;
	}
}
