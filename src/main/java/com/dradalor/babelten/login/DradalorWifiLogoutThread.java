package com.dradalor.babelten.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.dradalor.babelten.BabelTenOptions;
import com.dradalor.babelten.MainService;
import com.dradalor.babelten.storage.WiFiNetworkPreferencesManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Logs out by fetching the gateway logout URL and reading the ResponseCode element of the XML
 * reply. Every exit disables all saved networks and disconnects. The state code is
 * UNABLE_TO_LOGOUT on an exception, UNABLE_TO_LOGOUT_WRONG_CODE when no accepted code arrives, and
 * -1 otherwise.
 */
public class DradalorWifiLogoutThread implements Runnable {
	// Error codes reported to the main service.
	public final static short UNABLE_TO_REDIRECT = 551;
	public final static short UNABLE_TO_DISCONNECT_WRONG_CODE = 552;
	public final static short UNABLE_TO_DISCONNECT = 553;
	public final static short UNABLE_TO_LOGOUT_WRONG_CODE = 554;
	public final static short UNABLE_TO_LOGOUT = 555;
	
	private MainService mainService = null;
	
	private WifiManager wm;
	private ConnectivityManager cm;
	private int wifiNetId = -1;

	public DradalorWifiLogoutThread(MainService context, int id) {
		wifiNetId = id;
		mainService = context;
	}
	
	public void run() {
		main();
	}

	private void main() {
		Log.d("babelten-engine", "LogoutProcedureThread: run");

		Log.d("babelten-engine", "LogoutProcedureThread: start");

		logoutProcedure();

		Log.d("babelten-engine", "LogoutProcedureThread: end");
	}
	
	private void logoutProcedure () {
		wm = (WifiManager)mainService.getSystemService(Context.WIFI_SERVICE);
        
		// Retrieves the already acquired logout url.
		Log.d("babelten-engine", "LogoutProcedureThread: Reading saved logoutUrl in application network preferences ...");
		String storedLogoutUrl = WiFiNetworkPreferencesManager.getStoredLastLogoutUrl(mainService);
    	// A stored logout URL wins; otherwise the option is kept and replaced by the web logout
    	// URL only when it is empty.
    	if((storedLogoutUrl != null) && (storedLogoutUrl.length() > 0)) {
    		Log.d("babelten-engine", "LogoutProcedureThread: Read logoutUrl in application network preferences: " + storedLogoutUrl);
    		// Updating the urlGatewayLogout...
    		BabelTenOptions.setUrlGatewayLogout(storedLogoutUrl);
    	} else {
    		Log.d("babelten-engine", "LogoutProcedureThread: logout url: " + BabelTenOptions.getUrlGatewayLogout());
    		if(BabelTenOptions.getUrlGatewayLogout().length() == 0 ) {
    			Log.d("babelten-engine", "LogoutProcedureThread: invalid logout url. Will use UrlWebLogout.");
    			BabelTenOptions.setUrlGatewayLogout(BabelTenOptions.getUrlWebLogout());
    		}
    	}
	
    	Log.d("babelten-engine", "Logout: logout url: " + BabelTenOptions.getUrlGatewayLogout());

        Log.d("babelten-engine", "DradalorLogout ---> Starting Logout");
        
    	if(BabelTenOptions.getUrlGatewayLogout().length() == 0 ) {
    		Log.d("babelten-engine", "Logout: invalid logout url. Will use UrlWebLogout.");
    		BabelTenOptions.setUrlGatewayLogout(BabelTenOptions.getUrlWebLogout());
    	}
 
    	// Logout from the gateway.
    	boolean success = false;
             
        Log.d("babelten-engine", "Logout: sends logout request to the gateway.");
        Integer responseCode = null;
        String redirLoc;
        int previousReadTimeout;
        short count = 0;
        
        // http connection is used to send the logout url to the gateway.
        HttpURLConnection httpConn = null;
        // Starts at 300 so the loop body runs at least once.
        int resp = 300;
        redirLoc = BabelTenOptions.getUrlGatewayLogout();
        
        try {
        	// Follows up to 5 redirects manually.
        	while ((resp >= 300) && (resp < 400) && (count < 5)) {
        		count++;
        		URL myURL = new URL(redirLoc);
    			httpConn = (HttpURLConnection) myURL.openConnection();
    			// Redirects are followed by hand so each hop is counted and its Location is
    			// logged.
    			httpConn.setInstanceFollowRedirects(false);
    			httpConn.setConnectTimeout(10000);
    			// Read before being set, so the log shows the connection's previous read timeout.
    			previousReadTimeout = httpConn.getReadTimeout();
    			httpConn.setReadTimeout(10000);
    			httpConn.setRequestMethod("GET");
    			httpConn.connect();
    			resp = httpConn.getResponseCode();
    			// Location is read only for 3xx replies, relative to the current URL. A missing
    			// header throws here, ending in the catch block.
    			if ((resp >= 300) && (resp < 400)) {
    				redirLoc = new URL(myURL, httpConn.getHeaderField("Location")).toString();
    			}
    			Log.d("babelten-engine", "logout: http resp code: " + resp + ", readTimeout: " + previousReadTimeout);
    			Log.d("babelten-engine", "logout: http Location field: " + redirLoc);
        		// The body is parsed on every hop, redirects included. getInputStream throws for
        		// status 400 or above, so such replies end in the catch block.
        		responseCode = getResponseCode(httpConn.getInputStream());
				// 150 and 255 are both accepted, and break leaves the loop even on a 3xx hop.
				if((responseCode != null) && (responseCode.equals(150) || responseCode.equals(255))) {
					success = true;
    				break;
				}
        	}
		
    		httpConn.disconnect();
        
    		// Checks for errors..
			Log.d("babelten-engine", "gateway logout responsecode: " + responseCode);
		
			// Also reached when 5 redirects pass without an accepted code.
			if((responseCode == null) || (!success)) {
    			// Something went wrong during the logout procedure.
    			Log.d("babelten-engine", "Logout: error: response code: " + responseCode + ", exit.");
    	        
    	    	// never mind! Anyway, we have to remove the wireless network from the configuration..
    	        List<WifiConfiguration> wcl = wm.getConfiguredNetworks();
    	        for (WifiConfiguration wc : wcl) {
    	            wm.disableNetwork(wc.networkId);
    	        }

    	        wm.disconnect();
    			
    	        mainService.setStateWifiDisconnected(UNABLE_TO_LOGOUT_WRONG_CODE);
    	        
    			return;
    		}
        } catch (Exception ex) {
        	Log.e("babelten-engine", "Logout: caught exception (" + ex.toString() +  "), exit");
        	
        	if (httpConn != null)
        		httpConn.disconnect();

        	// never mind! Anyway, we have to remove the wireless network from the configuration..
	        List<WifiConfiguration> wcl = wm.getConfiguredNetworks();
	        for (WifiConfiguration wc : wcl) {
	            wm.disableNetwork(wc.networkId);
	        }
	        
	        wm.disconnect();
			
	        mainService.setStateWifiDisconnected(UNABLE_TO_LOGOUT);
	        
        	return;
        }
    	
        // If the responseCode is 255 the user was already logged-out.
        if(responseCode.equals(255)) {
        	Log.d("babelten-engine", "Logout: already logged-out.");
        	
        	// Anyway, the wireless network is removed from the configuration..
	        List<WifiConfiguration> wcl = wm.getConfiguredNetworks();
	        for (WifiConfiguration wc : wcl) {
	            wm.disableNetwork(wc.networkId);
	        }
	        
	        wm.disconnect();
			
	        // The wifi has been disconnected: let's set the application state accordingly..
	        mainService.setStateWifiDisconnected((short) -1);
	        
        	return;
        }
        
        Log.d("babelten-engine", "Logout: success.");
        
				
		// Removing any saved wireless network configuration...
        List<WifiConfiguration> wcl = wm.getConfiguredNetworks();
        for (WifiConfiguration wc : wcl) {
            wm.disableNetwork(wc.networkId);
        }
        
        // Disconnects the current network
		wm.disconnect();
        
		// Logout was successful and the wifi has been disconnected: let's set the application state accordingly..
        mainService.setStateWifiDisconnected((short) -1);

		
	}
	
	
	/**
	 * Reads the whole stream, closes it, and returns the trimmed text between <ResponseCode> and
	 * </ResponseCode> as an integer, e.g. "<ResponseCode> 150 </ResponseCode>" gives 150. Any
	 * bounds or number error gives null instead of an exception.
	 */
	private static Integer getResponseCode(InputStream is) throws IOException {
	    StringBuffer sb = new StringBuffer();
	    InputStreamReader isr = null;
	    char[] buf = new char[1024];
	    try {
	    	isr = new InputStreamReader(is);
	    	int len;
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
	    	// 14 is the length of "<ResponseCode>".
	    	result = Integer.parseInt(sb.substring(sb.indexOf("<ResponseCode>")+14,sb.indexOf("</ResponseCode>")).toString().trim());
	    } catch(Exception ex) {
	    	Log.d("babelten-engine", "Caught exception: " + ex.getMessage());
	    	result = null;
	    }
	    
	    return result;
	}

}
