/*
 * Runs on a worker thread to bring the device onto an open Wi-Fi network and, depending on the
 * gateway response code it was given, report login success or failure to MainService. run first
 * calls associateWiFiNetwork. That method either finds the network already connected, or enables
 * or adds an open configuration and waits for the connection through a broadcast receiver and the
 * shared syncObj monitor. The gateway code then picks the path. An already-logged code reports
 * success; a success code reports success and then posts the MAC and token to the verification URL
 * up to three times; any other code reports failure. Failures undo the association only when this
 * thread made it, and each outcome also sends a login or error log through MessageDispatcher.
 */
package com.dradalor.babelten.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.dradalor.babelten.BabelTenOptions;
import com.dradalor.babelten.MainService;
import com.dradalor.babelten.R;
import com.dradalor.babelten.storage.WiFiNetworkPreferencesManager;
import com.dradalor.messagedispatcher.MessageDispatcher;
import com.solbevex.rest.RESTRequest;
import com.solbevex.rest.RESTRequestExecutor;
import com.solbevex.rest.RESTResponse;
import com.solbevex.rest.RESTServiceException;

import java.io.StringReader;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DradalorTokenVerificationThread implements Runnable {

	private ConnectivityManager cm;
	/**
	 * Both services are looked up once in the constructor and used both from the worker thread and
	 * from the receiver callback.
	 */
	private WifiManager wm;
	private MainService mainService = null;
	
	private String ssid = null;
	/**
	 * Set true by associateWiFiNetwork or by the receiver when the connected SSID, with quotes
	 * stripped, equals ssid and the IP address is nonzero; while it stays false the procedure
	 * fails with INTERFACE_CONNECTION_ERROR.
	 */
	private boolean correct_associated = false;
	/**
	 * Read and written only while holding syncObj inside associateWiFiNetwork.
	 */
	private boolean isReceiverRegistered = false;

	private String token = null;
	private String tokenVerificationUrl = null;
	private String logoutUrl = null;
	private String macAddress = null;
	/**
	 * Gateway result the caller already received; compared with the GATEWAY_RESP_CODE constants to
	 * choose the path after association.
	 */
	private int gatewayRespCode = -1;

	/**
	 * True when the device was already on ssid before this run; the failure paths then leave that
	 * network enabled and connected.
	 */
	private boolean old_assoc_state;
	/**
	 * Network id that associateWiFiNetwork enabled or added, or -1 when none was found or added;
	 * also passed as the status to setStateWifiConnected.
	 */
	private int netId;
	/**
	 * Largest priority among all configured networks, so that a newly added configuration gets one
	 * more; stays -1 when there are none.
	 */
	private int highestPriority;

	private NewWifiStateBroadcastReceiver nwsBr = null;
	/**
	 * Monitor shared by associateWiFiNetwork and the receiver: the worker waits on it and
	 * onReceive notifies it.
	 */
	private Object syncObj = new Object();

	public static final String LOGIN_TYPE = "DradalorTokenVerification";
	public static final String DRADALOR_WIFI_CONNECTED_ACTION = "wifi_connected";
	public static final String DRADALOR_WIFI_CONNECTION_ERROR_ACTION = "wifi_connection_error";

	/**
	 * Failure codes handed to MainService and the error log; this class itself reports only
	 * INTERFACE_CONNECTION_ERROR and ACCESS_FAILURE.
	 */
	public static final short GW_AUTHENTICATION_TIMED_OUT = 511;
	public static final short GW_AUTHENTICATION_FAILED = 512;
	public static final short UNAUTHORIZED = 513;
	public static final short ZERO_TIME = 514;
	public static final short ACCOUNT_NOT_ACTIVE = 515;
	public static final short ACCESS_FAILURE = 516;
	public static final short LOCATION_DENYED = 517;
	public static final short EMPTY_CREDENTIALS = 518;
	public static final short INTERFACE_NOT_FOUND = 519;
	public static final short ERROR_SETTING_PROFILE = 520;
	public static final short INTERFACE_CONNECTION_ERROR = 521;
	public static final short NO_CONNECTION = 522;
	public static final short WRONG_WIFI_NETWORK = 523;
	public static final short WRONG_WIFI_NETWORK_NO_CONNECTION = 524;
	public static final short UNABLE_TO_REDIRECT = 525;
	public static final short HTTP_CONNECTION_FAILED = 526;
	public static final short LOCATION_NOT_FOUND = 527;
	public static final short LOCATION_CORRUPTED = 528;
	public static final short GENERIC_OR_TIMED_OUT = 529;
	public static final short ILLEGAL_CREDENTIALS = 5210;
	public static final short CONTACTING_WEB_SERVICE = 5211;

	/**
	 * The only gatewayRespCode values that lead to success; any other value ends in
	 * ACCESS_FAILURE.
	 */
	public static final short GATEWAY_RESP_CODE_SUCCESS = 0x0000;
	public static final short GATEWAY_RESP_CODE_ALREADY_LOGGED = 0x6E;

	
	/**
	 * Only stores its arguments and looks up the connectivity and Wi-Fi services; no network work
	 * happens until run.
	 */
	public DradalorTokenVerificationThread(String ssid, String macAddress,
	        String token, String tokenUrl, String logoutUrl, int gatewayRespCode,
	        MainService serv) {
		cm = (ConnectivityManager)serv.getSystemService(Context.CONNECTIVITY_SERVICE);
		wm = (WifiManager)serv.getSystemService(Context.WIFI_SERVICE);
		mainService = serv;
		
		this.ssid = ssid;
		this.token = token;
		this.tokenVerificationUrl = tokenUrl;
		this.logoutUrl = logoutUrl;
		this.macAddress = macAddress;
		this.gatewayRespCode = gatewayRespCode;
	}

	@Override
	public void run() {
	    tokenVerificationProcedure();
	}

	private void tokenVerificationProcedure() {
		try {
			Log.d("babelten-engine", "DradalorTokenVerificationThread: networkPreference: " + cm.getNetworkPreference());
			Log.d("babelten-engine", "DradalorTokenVerificationThread: SSID: " + ssid);
			// Can block for up to 20 seconds while waiting for the connection, and sets the
			// correct_associated, netId and old_assoc_state values read below.
			associateWiFiNetwork();
			if (!correct_associated) {
				Log.e("babelten-engine", "DradalorTokenVerificationThread: Unable to associate the Interface. Ssid: " + ssid);
				// Undo the association only when this thread created it and a network id exists,
				// so a connection the user already had is left alone.
				if (!old_assoc_state && netId > -1) {
					wm.disableNetwork(netId);
					wm.disconnect();
				}
				manageLoginError(INTERFACE_CONNECTION_ERROR, 
				        INTERFACE_CONNECTION_ERROR, 
				        "INTERFACE_CONNECTION_ERROR");
				return;
			} else {
				Log.d("babelten-engine", "DradalorTokenVerificationThread: Network Associated !");
			}
			Log.d("babelten-engine", "DradalorTokenVerificationThread: Network Preference: " + cm.getNetworkPreference());
			Log.d("babelten-engine", "DradalorTokenVerificationThread: GatewayResponseCode: " + gatewayRespCode);
			// An already-logged gateway skips token verification, while a fresh success still
			// posts the token; both first store the logout URL so a later logout can use it.
			if (gatewayRespCode == GATEWAY_RESP_CODE_ALREADY_LOGGED) {
				// LOGIN
				if (logoutUrl != null) {
					BabelTenOptions.setUrlGatewayLogout(logoutUrl);
					WiFiNetworkPreferencesManager.storeLastLogoutUrl(mainService, logoutUrl);
				}
				manageLoginSuccess((short) -1, netId);
			} else if (gatewayRespCode == GATEWAY_RESP_CODE_SUCCESS) {
				// LOGIN
				if (logoutUrl != null) {
					BabelTenOptions.setUrlGatewayLogout(logoutUrl);
					WiFiNetworkPreferencesManager.storeLastLogoutUrl(mainService, logoutUrl);
				}
				// Success is reported before verification runs, so a verification failure is later
				// followed by a disconnected state and an error log.
				manageLoginSuccess((short) -1, netId);
				verifyTokenProcedure();
			} else {
				manageLoginError(ACCESS_FAILURE, 
				        ACCESS_FAILURE, 
				        "DradalorTokenVerificationThread: GatewayResponseCode: " + gatewayRespCode);
				if (!old_assoc_state && netId > -1) {
					wm.disableNetwork(netId);
					wm.disconnect();
				}
			}
		} catch (Exception ex) {
			// Any exception from association, storage or the REST call ends up here and is
			// reported as ACCESS_FAILURE after the same conditional disconnect.
			Log.e("babelten-engine", "DradalorTokenVerificationThread: caught exception (" + ex.getMessage() + "), exit.");
			if (!old_assoc_state && netId > -1) {
				wm.disableNetwork(netId);
				wm.disconnect();
			}
			manageLoginError(ACCESS_FAILURE, 
			        ACCESS_FAILURE, 
			        "DradalorTokenVerificationThread: caught exception (" + ex.getMessage() + "), exit.");
		}
	}

	/**
	 * Posts the MAC and token up to three times. Only a missing or empty body causes another
	 * attempt. The first non-empty body ends the method: success when the STATUS text is OK in any
	 * letter case, ACCESS_FAILURE otherwise. Three empty responses in a row also end in
	 * ACCESS_FAILURE, and RESTServiceException propagates to tokenVerificationProcedure.
	 */
	private void verifyTokenProcedure() throws RESTServiceException{
		Log.d("babelten-engine","DradalorTokenVerificationThread: verifyTokenProcedure()");
		int attempt = 0;
		int maxAttempts = 3;
		while ( (attempt < maxAttempts)){
			attempt++;
			Log.d("babelten-engine", "DradalorTokenVerificationThread: Contacting the gateway to verify the token...");
			Log.d("babelten-engine", "DradalorTokenVerificationThread: Attempt (" + attempt + "/"+ maxAttempts+ ") ... \n");
			
			// The values are joined into one form-style string and sent as a single parameter with
			// an empty name.
			String gatewayPostBody = "mac=" + macAddress +  "&" + "token=" + token;
			RESTRequest gatewayRequest = new RESTRequest(tokenVerificationUrl);
			gatewayRequest.isMethodPOST(true);
			gatewayRequest.addParameter("", gatewayPostBody);
			gatewayRequest.setCertificateVerificationActive(true);
			
			RESTResponse gatewayResponse = RESTRequestExecutor.completeExecute(gatewayRequest);
			if (gatewayResponse!=null && gatewayResponse.getBody() != null && gatewayResponse.getBody().length()>0 ){
				
				Log.d("babelten-engine","DradalorTokenVerificationThread: Gateway Response Code: " + gatewayResponse.getRespCode());
				Log.d("babelten-engine","DradalorTokenVerificationThread: Gateway Response Code Length: " + gatewayResponse.getBody().length());
				Log.d("babelten-engine","DradalorTokenVerificationThread: Gateway Response:" + gatewayResponse.getBody().trim());
				
				// The body is trimmed before parsing, and the parser returns the text of the first
				// STATUS element.
				String gatewayResponseStatusCode = parseGatewayResponseXML(gatewayResponse.getBody().trim());
				
				Log.d("babelten-engine","DradalorTokenVerificationThread: gatewayResponseStatusCode:" + gatewayResponseStatusCode);
				
				// Case-insensitive, so ok and Ok both pass, but whitespace around the text inside
				// the element makes the match fail.
				if (gatewayResponseStatusCode.toUpperCase().equals("OK")){
					Log.d("babelten-engine", "DradalorTokenVerificationThread: Token Verification Success !");
					Log.d("babelten-engine", "DradalorTokenVerificationThread: LogoutUrl:" + logoutUrl);
					if (logoutUrl != null) {
						BabelTenOptions.setUrlGatewayLogout(logoutUrl);
						WiFiNetworkPreferencesManager.storeLastLogoutUrl(mainService, logoutUrl);
					}
				} else {
					Log.e("babelten-engine", "DradalorTokenVerificationThread: Token Verification Error !");
					manageLoginError(ACCESS_FAILURE, 
					        ACCESS_FAILURE, 
					        "DradalorTokenVerificationThread: Token Verification Error !");
					if (!old_assoc_state && netId > -1) {
						wm.disableNetwork(netId);
						wm.disconnect();
					}
				}
			}else{
				Log.e("babelten-engine", "DradalorTokenVerificationThread: Token Verification Error Attempt: " +attempt);
				// Only empty or missing responses are retried, with no delay between attempts.
				continue;
			}
			
			// Reached after any non-empty response, passed or failed, so a failed verification is
			// never retried.
			return;
		}
		Log.e("babelten-engine", "DradalorTokenVerificationThread: Token Verification Error after "+maxAttempts+" attempts !");
		manageLoginError(ACCESS_FAILURE, 
		        ACCESS_FAILURE, 
		        "DradalorTokenVerificationThread: Token Verification Error after: " + maxAttempts + "attempts");
		if (!old_assoc_state && netId > -1) {
			wm.disableNetwork(netId);
			wm.disconnect();
		}
	}
	
	/**
	 * Records a connection error for the SSID and BSSID that WifiManager currently reports, with
	 * the surrounding quotes removed. It then sets MainService to disconnected with errorCode and
	 * sends an error log carrying statusCode and an empty body.
	 */
	private void manageLoginError(short errorCode, int statusCode, String errorMessage) {
		Log.d("babelten-engine", "DradalorTokenVerificationThread(" + ssid + ") "
				+ "---> " + "Login Failure !");
		if (wm != null) {
			WifiInfo wifiInfo = wm.getConnectionInfo();
			if (wifiInfo != null && 
			        wifiInfo.getSSID() != null && wifiInfo.getSSID().length()>0 &&
			        wifiInfo.getBSSID() != null) {
				mainService.addWiFiConnectionErrorLog(wifiInfo.getSSID().replace("\"", ""), 
				        wifiInfo.getBSSID());
			}
		}
		mainService.setStateWifiDisconnected(errorCode);
		sendDradalorWiFiErrorLog(statusCode, errorMessage, "");
	}


	/**
	 * Clears stored connection-error logs for the current SSID and BSSID, then marks MainService
	 * connected with the given code and status and sends a login log.
	 */
	private void manageLoginSuccess(short code, int status) {
		Log.d("babelten-engine", "DradalorLogin(" + ssid + ") "
				            + "---> " + "Login Success !");
		if (wm != null) {
			WifiInfo wifiInfo = wm.getConnectionInfo();
			if (wifiInfo != null && wifiInfo.getSSID() != null && wifiInfo.getBSSID() != null) {
				mainService.deleteWiFiConnectionLogs4SSID(
				        wifiInfo.getSSID().replace("\"", ""), 
				        wifiInfo.getBSSID());
			}
		}
		mainService.setStateWifiConnected(code, status);
		sendDradalorLoginLog();
	}
	
	private void sendDradalorLoginLog() {
		Log.d("babelten-engine","DradalorLoginLog" + " ---> Preparing Login Log ..");

		// Fallback version, kept only if the package lookup throws.
		String version_name = "1.2.5.9";
		try {
			version_name = mainService.getPackageManager().getPackageInfo(mainService.getPackageName(), 0).versionName;
		} catch(Exception e) {
			Log.e("babelten-engine", "Error Getting Version Number: " + e.getLocalizedMessage());
		}

		// No login log is sent unless Wi-Fi is enabled and connection info exists.
		if (wm != null && wm.isWifiEnabled() && wm.getConnectionInfo() != null) {
			WifiInfo netInfo = wm.getConnectionInfo();
			String ssidb = netInfo.getSSID().replace("\"", "");
			String macAddrb = netInfo.getMacAddress();
			String bssidb = netInfo.getBSSID();
			
			String wifiTypeb = "Dradalor";
			String provider_versionb = "2.0";
			String app_versionb = mainService.getString(R.string.app_name_bb10) + "-" + version_name;
			String typeRequestb = "LOGIN";
			
			long timestampb = System.currentTimeMillis();;
			// Latitude and longitude stay 0 when no location is known, and signal strength is
			// always sent as 0.
			double latitudeb = 0;
			double longitudeb = 0;
			double signalStrengthb = 0;
			
			if(MainService.updatedLocation != null) {
				latitudeb = MainService.updatedLocation.getLatitude();
				longitudeb = MainService.updatedLocation.getLongitude();
			}
			
			MessageDispatcher.sendWiFiLoginLog(mainService, 
			        ssidb, macAddrb, bssidb, wifiTypeb,
		            provider_versionb, app_versionb,
		            typeRequestb, timestampb, 
		            latitudeb, longitudeb, signalStrengthb);
		} else {
			Log.e("babelten-engine","DradalorLoginLog ---> Error creating login Log !");
		}
	}

	private void sendDradalorWiFiErrorLog(int status_code, String message, String body) {
		Log.d("babelten-engine","DradalorWiFiErrorLog ---> Preparing Error Log ..");

		String version_name = "2.0";
		try {
			version_name = mainService.getPackageManager().getPackageInfo(mainService.getPackageName(), 0).versionName;
		} catch(Exception e) {
			Log.e("babelten-engine", "Error Getting Version Number: " + e.getLocalizedMessage());
		}

		if (wm != null && wm.isWifiEnabled() && wm.getConnectionInfo() != null) {
			WifiInfo netInfo = wm.getConnectionInfo();
			// Uses the requested ssid rather than the connected one, so the log names the intended
			// network even when the device is on another network.
			String ssidb = ssid;
			String macAddrb = netInfo.getMacAddress();
			String bssidb = "";
			// Placeholders kept when MainService.selectedSsid is null: an empty BSSID and a signal
			// strength of -1000.0.
			double signalStrengthb = -1000.0;
			if (MainService.selectedSsid != null) {
				bssidb = MainService.selectedSsid.getBssid();
				signalStrengthb = MainService.selectedSsid.getRssi();
			} 
			String app_versionb = mainService.getString(R.string.app_name_bb10) + "-" + version_name;
			MessageDispatcher.sendWiFiErrorLog(mainService,
			        app_versionb, version_name, ssidb, bssidb, macAddrb, 
			        status_code, message, body, 
			        signalStrengthb);
		} else {
			Log.e("babelten-engine","DradalorWiFiErrorLog ---> Error creating Error Log !");
		}
	}

	/**
	 * Returns the first text event inside an element whose local name is STATUS in any letter
	 * case, or null when there is none or parsing throws. For example,
	 * <result><Status>OK</Status></result> gives OK, while <status/> gives null.
	 */
	private String parseGatewayResponseXML(String inputString){
		
		XmlPullParserFactory factory;
		XmlPullParser xpp;
		
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);

			xpp = factory.newPullParser();
		    boolean isStatus = false;
		    xpp.setInput(new StringReader(inputString));
			int eventType = 0;
			eventType = xpp.getEventType();
		    
			// isStatus stays true until the STATUS end tag, so text in an element nested inside
			// STATUS is also returned.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {
					if (xpp.getName().toUpperCase().equals("STATUS")){
						isStatus = true;
					}
				} else if(eventType == XmlPullParser.END_TAG) {
					if (xpp.getName().toUpperCase().equals("STATUS")){
						isStatus = false;
					}
				} else if(eventType == XmlPullParser.TEXT) {
					if (isStatus){
						return xpp.getText();
					}
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Resets netId, highestPriority and old_assoc_state on each call, then succeeds at once if the
	 * device is already on ssid with an IP address. Otherwise it reuses or adds an open
	 * configuration. If that does not connect at once, it reconnects and waits up to 20 seconds on
	 * syncObj for the receiver. Exceptions are logged and leave correct_associated unchanged.
	 */
	private void associateWiFiNetwork() {
		try {
			netId = -1;
			highestPriority = -1;
			old_assoc_state = false;
			
			WifiInfo wi = wm.getConnectionInfo();
			
			if (wi == null || 
			        wi.getSSID() == null || wi.getSSID().length()<=0 || 
			        !(wi.getSSID().replace("\"", "").equals(ssid)) || 
			        wi.getIpAddress() == 0) {
				// e' stata cambiata la rete di default --> rassocio la rete
				List<WifiConfiguration> wcl = wm.getConfiguredNetworks();
				for (WifiConfiguration wc : wcl) {
					// Only configurations with the quoted SSID and key management NONE match; if
					// several match, the last one in the list wins.
					if (wc.SSID != null && wc.SSID.equals("\"" + ssid + "\"") && !wc.allowedKeyManagement.isEmpty() && wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
						netId = wc.networkId;
						Log.d("babelten-engine", "DradalorTokenVerificationThread ---> WifiConfiguration.KeyMgmt.NONE, netId: " + netId);
					}
					// Scans every configured network, not only the matches, so a new entry
					// outranks all of them; for example, priorities 3 and 7 give the new one 8.
					if (wc.priority > highestPriority) {
						highestPriority = wc.priority;
					}
				}
				// Registered before the network is enabled, so state-change broadcasts raised by
				// enableNetwork reach the receiver.
				nwsBr = new NewWifiStateBroadcastReceiver();
				nwsBr.intentCount = 0;
				// The monitor is held from registration until wait, so onReceive blocks and cannot
				// notify before the worker is waiting.
				synchronized (syncObj) {
					if (!isReceiverRegistered) {
						mainService.registerReceiver(nwsBr, new IntentFilter(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION));
						isReceiverRegistered = true;
					}
					if (netId > -1) {
						boolean res = wm.enableNetwork(netId, true);
						Log.d("babelten-engine", "DradalorTokenVerificationThread --->: " + "netId > -1: netId = " + netId);
						Log.d("babelten-engine", "DradalorTokenVerificationThread --->: " + "enableNetwork result: " + res);
					} else {
						// New open configuration for ssid; if addNetwork returns -1, the cleanup
						// checks treat it as nothing to undo.
						WifiConfiguration wc = new WifiConfiguration();
						wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
						wc.SSID = "\"" + ssid + "\"";
						wc.priority = highestPriority + 1;
						netId = wm.addNetwork(wc);
						wm.disconnect();
						Log.d("babelten-engine", "DradalorTokenVerificationThread --->: " + "enableNetwork: " + wm.enableNetwork(netId, true));
					}

					// Checked once right away; the thread waits for broadcasts only if the
					// connection is not yet up.
					wi = wm.getConnectionInfo();
					if (wi != null && wi.getSSID() != null && wi.getSSID().length()>0 && (wi.getSSID().replace("\"", "").equals(ssid))  && wi.getIpAddress() != 0) {
						correct_associated = true;
						Log.d("babelten-engine", "DradalorTokenVerificationThread --->: " + "correct_associated = true\n");
						nwsBr.registered = false;
						mainService.unregisterReceiver(nwsBr);
						isReceiverRegistered = false;
					} else {
						wm.reconnect();
						Log.d("babelten-engine", "DradalorTokenVerificationThread --->: " + "reconnect\n");
						// Returns on a notify from onReceive or after 20000 ms; in either case
						// correct_associated tells the caller whether association happened.
						syncObj.wait(20000);
						Log.d("babelten-engine", "DradalorTokenVerificationThread ---> " + "unregisterReceiver !");
						mainService.unregisterReceiver(nwsBr);
						isReceiverRegistered = false;
						Log.d("babelten-engine", "DradalorTokenVerificationThread --->: " + "wake up after association\n");
					}
				}
			} else {
				// Already on the right network: nothing is changed, and old_assoc_state keeps this
				// connection out of the failure cleanup.
				correct_associated = true;
				old_assoc_state = true;
				Log.d("babelten-engine", "DradalorTokenVerificationThread ---> Network Already Associated !");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("babelten-engine", "DradalorTokenVerificationThread ---> "+e.getLocalizedMessage());
			mainService.unregisterReceiver(nwsBr);
		}
	}

	// Receiver
	class NewWifiStateBroadcastReceiver extends BroadcastReceiver {

		/**
		 * Counts broadcasts in which the connection did not yet match, so the waiting worker can
		 * be woken even without success.
		 */
		public int intentCount = 0;
		public boolean registered = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs only when the worker does not hold syncObj, that is while it waits or after it
			// has left its synchronized block.
			synchronized (syncObj) {
				WifiInfo wi = wm.getConnectionInfo();

				if (wi!=null) Log.d("babelten-engine", "DradalorTokenVerificationThread --->" + " NewWifiStateBroadcastReceiver: " +
						wi.getSSID() + "/" + wi.getIpAddress() + "/" + ssid);
				else Log.e("babelten-engine","DradalorTokenVerificationThread --->" + " NewWifiStateBroadcastReceiver: " + "wi NULL !");
				
				// Same test as in associateWiFiNetwork: SSID with quotes stripped equal to ssid,
				// and a nonzero IP address.
				if (wi != null && wi.getSSID() != null && wi.getSSID().length()>0 && wi.getSSID().replace("\"", "").equals(ssid) && wi.getIpAddress() != 0) {
				    correct_associated = true;
				    Log.d("babelten-engine", "DradalorTokenVerificationThread --->" + " correct_associated=true");
				    // Wakes the waiting worker; if none is waiting the notify is lost, but
				    // correct_associated is already set.
				    syncObj.notify();
				}
				else {
				    Log.w("babelten-engine", "DradalorTokenVerificationThread --->" + " correct_associated=false");
				    // Post-increment: the first eleven mismatches only count up (values 0 through
				    // 10 fail the test), and the twelfth and every later mismatch notify.
				    if (intentCount++ > 10) {
				    	Log.d("babelten-engine", "DradalorTokenVerificationThread --->" + " intentCount++ > 10");
				    	syncObj.notify();
				    }
				}
			}
		}

	};
	// fine Receiver

}
