/*
 * Logs a named user out of a portal with a single HTTPS POST, then drops the Wi-Fi link. The
 * WifiManager supplies the client's IPv4 address, which intToAddr turns into dotted form and which
 * goes into a form body next to the URL-encoded username. The request uses certificate
 * verification. After it, the code disables each saved network, disconnects, starts a new scan and
 * reports state -1 to MainService. The catch block repeats the same steps, so a failed logout ends
 * in the same state as a successful one.
 */
package com.dradalor.babelten.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.dradalor.babelten.MainService;
import com.solbevex.rest.RESTRequest;
import com.solbevex.rest.RESTRequestExecutor;
import com.solbevex.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.List;

public class LepidaWiFiLogoutThread implements Runnable {
	/**
	 * Built once, when the class loads, from the system property babelten.lepida.address, with the
	 * given default used when the property is not set. Changing the property after the class has
	 * loaded does not change this URL.
	 */
	private final static String LEPIDA_LOGOUT_URL = "https://" + System.getProperty("babelten.lepida.address", "203.0.113.10:7871") + "/lepida/logout";
	
	public final static String DRADALOR_LOGOUT_ERROR_ACTION = "wifi_logout_error";
	public final static String DRADALOR_LOGOUT_SUCCESS_ACTION = "wifi_logout_success";
	
	// Error codes reported to the main service.
	public final static short UNABLE_TO_REDIRECT = 551;
	public final static short UNABLE_TO_DISCONNECT_WRONG_CODE = 552;
	public final static short UNABLE_TO_DISCONNECT = 553;
	public final static short UNABLE_TO_LOGOUT_WRONG_CODE = 554;
	public final static short UNABLE_TO_LOGOUT = 555;
	
	private MainService mainService = null;
	/**
	 * Must be non-null: URLEncoder.encode throws NullPointerException on null, which skips the
	 * request and goes straight to the catch teardown.
	 */
	private String username = null;
	
	private WifiManager wm;
	private ConnectivityManager cm;

	public LepidaWiFiLogoutThread(MainService context, String username) {
		mainService = context;
		this.username = username;
	}
	
	public void run() {
		main();
	}

	private void main() {
		Log.d("babelten-engine", "LepidaLogoutThread: run");

		Log.d("babelten-engine", "LepidaLogoutThread: start");
		
		logoutProcedure();
		
		Log.d("babelten-engine", "LepidaLogoutThread: end");
	}
	
	private void logoutProcedure () {
		RESTResponse response = null;

		try {
	
	        // acquiring wifi manager
	        wm = (WifiManager)mainService.getSystemService(Context.WIFI_SERVICE);
	        
	        // The int holds the first octet in its lowest byte, which matches the order intToAddr
	        // reads.
	        String address = intToAddr(wm.getConnectionInfo().getIpAddress());
	        // The MAC address is only logged and is not part of the request.
	        String macAddress = wm.getConnectionInfo().getMacAddress();
	        
	        Log.d("babelten-engine", "LepidaLogoutThread: Client IP Address: " + address);
	        Log.d("babelten-engine", "LepidaLogoutThread: Client MAC Address: " + macAddress);
	        
	        // Creates the POST body
	    	String logoutPostBody = "";
			logoutPostBody += "username=" + URLEncoder.encode(username, "UTF-8") + "&";
			logoutPostBody += "ip=" + address + "&";
	    	Log.d("babelten-engine", "LepidaLogoutThread: Post Body: " + logoutPostBody);

			RESTRequest lepidaLogoutRequest = new RESTRequest(LEPIDA_LOGOUT_URL);
			lepidaLogoutRequest.setCertificateVerificationActive(true);
			lepidaLogoutRequest.isMethodPOST(true);
			// The whole body, already encoded, is handed over as one parameter with an empty name.
			lepidaLogoutRequest.addParameter("", logoutPostBody);
			
			// Only the body is logged; the teardown that follows does not depend on the response.
			response = RESTRequestExecutor.completeExecute(lepidaLogoutRequest);
			Log.d("babelten-engine", "LepidaLogoutThread: Logout Response: " + response.getBody());
		
			Log.d("babelten-engine", "LepidaLogoutThread: success.");
			
			// Removing any saved wireless network configuration...
	        List<WifiConfiguration> wcl = wm.getConfiguredNetworks();
	        // getConfiguredNetworks may return null, and in that case the disable loop is skipped.
	        if (wcl != null)
	        for (WifiConfiguration wc : wcl) {
	            wm.disableNetwork(wc.networkId);
	        }
	        
	        // Disconnects the current network
			wm.disconnect();

			// Starts scan
			wm.startScan();
			
			// Logout was successfull and the wifi has been disconnected: let's set the application state accordingly..
	        mainService.setStateWifiDisconnected((short) -1);
			
		} catch (Exception e) {
			// Failures from building the body or from the request end here. The teardown and the
			// state -1 match the success path exactly.
			Log.e("babelten-engine", "LepidaLogoutThread: Exception: " + e.getLocalizedMessage());
			
			// Removing any saved wireless network configuration...
	        List<WifiConfiguration> wcl = wm.getConfiguredNetworks();
	        if (wcl != null)
	        for (WifiConfiguration wc : wcl) {
	            wm.disableNetwork(wc.networkId);
	        }
	        
	        // Disconnects the current network
			wm.disconnect();
			
			// Starts scan
			wm.startScan();
			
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
	
	
	/**
	 * Reads the whole stream with the platform default charset, closes the reader, then returns
	 * the integer between the ResponseCode tags, or null when parsing fails.
	 */
	private static Integer getResponseCode(InputStream is) throws IOException {
	    StringBuffer sb = new StringBuffer();
	    InputStreamReader isr = null;
	    char[] buf = new char[1024];
	    try {
	    	isr = new InputStreamReader(is);
	    	int len;
	    	// read returns -1 at end of stream, which ends the loop; a chunk of up to 1024 chars
	    	// is appended on each pass.
	    	while((len = isr.read(buf)) > 0) {
	    		sb.append(buf, 0, len);
	    	}
	    } finally {
	        if(isr != null) isr.close();
	    }
	    
	    Log.d("babelten-engine", "gateway logout response: " + sb);
	    
	    // Extracts the response code from the xml response.
	    Integer result;
	    try {
	    	// 14 is the length of "<ResponseCode>". For example, "<ResponseCode> 50
	    	// </ResponseCode>" trims to "50" and gives 50.
	    	result = Integer.parseInt(sb.substring(sb.indexOf("<ResponseCode>")+14,sb.indexOf("</ResponseCode>")).toString().trim());
	    } catch(Exception ex) {
	    	Log.d("babelten-engine", "Caught exception: " + ex.getMessage());
	    	result = null;
	    }
	    
	    return result;
	}

}
