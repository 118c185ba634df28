/*
 * Logs the device onto an open Wi-Fi hotspot that uses the WISPr captive-portal protocol, run as a
 * Runnable whose run method calls loginProcedure. The procedure checks the stored credentials,
 * then associates with the target SSID, registering a broadcast receiver and waiting on syncObj
 * until the network has an IP address or the wait ends. If the connectivity check then fails, the
 * portal page is cut down to its WISPAccessGatewayParam block, parsed, and the credentials are
 * posted to the login URL it advertises. Results are reported through manageLoginSuccess or
 * manageLoginError, which update MainService state and send a login or error log.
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
import android.util.Xml;

import com.google.gson.Gson;
import com.dradalor.babelten.BabelTenOptions;
import com.dradalor.babelten.MainService;
import com.dradalor.babelten.R;
import com.dradalor.babelten.storage.RoamingNetworksDataSource;
import com.dradalor.babelten.storage.RoamingPartnerSSIDDescriptor;
import com.dradalor.babelten.storage.WiFiNetworkPreferencesManager;
import com.dradalor.bandwidth.logger.storage.LogDescriptor;
import com.dradalor.bandwidth.logger.storage.LogHeader;
import com.dradalor.bandwidth.logger.storage.LoginLogPayload;
import com.dradalor.messagedispatcher.MessageDispatcher;
import com.solbevex.rest.RESTRequest;
import com.solbevex.rest.RESTRequestExecutor;
import com.solbevex.rest.RESTResponse;
import com.solbevex.rest.util.ConnectivityChecker;
import com.solbevex.rest.util.ConnectivityResponse;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

/**
 * Each instance holds one SSID and one credential pair; association state written by
 * associateWiFiNetwork and by the receiver is read back afterwards by loginProcedure.
 */
public class DradalorWISPRWifiLoginThread implements Runnable {

	private WifiManager wm = null;
	private ConnectivityManager cm = null;
	private String ssid = null;
	private String username = null;
	private String password = null;
	private MainService mainService=null;
	/**
	 * Set to true either by associateWiFiNetwork or by the receiver on the main thread, both under
	 * syncObj, and read by loginProcedure once association returns.
	 */
	private boolean correct_associated = false;
	/**
	 * Message types are compared as strings against the MessageType parsed from the portal XML;
	 * only the initial redirect (100) and the authentication notification (120) are tested in this
	 * class.
	 */
	private String WISPR_MESSAGE_TYPE_INITIAL_REDIRECT="100";
	private String WISPR_MESSAGE_TYPE_PROXY_NOTIFICATION="110";
	private String WISPR_MESSAGE_TYPE_AUTH_NOTIFICATION="120";
	private String WISPR_MESSAGE_TYPE_LOGOFF_NOTIFICATION="130";
	private String WISPR_MESSAGE_TYPE_RESPONSE_TO_AUTH_POLL="140";
	private String WISPR_MESSAGE_TYPE_RESPONSE_TO_ABORT_LOGIN="150";
	/**
	 * Only the success code is compared; any other response code, including pending or server
	 * errors, is handled as a failed login.
	 */
	private String WISPR_MESSAGE_RESP_CODE_LOGIN_SUCCEEDED="50"; 
	private String WISPR_MESSAGE_RESP_CODE_LOGIN_FAILED="100"; 
	private String WISPR_MESSAGE_RESP_CODE_LOGIN_AUTH_SERVER_ERROR_TIMEOUT="102";
 	private String WISPR_MESSAGE_RESP_CODE_LOGIN_AUTH_PENDING="201";
	private String WISPR_MESSAGE_RESP_CODE_LOGIN_GATEWAY_INTERNAL_ERROR="255";

	
	public static final String DRADALOR_WIFI_CONNECTED_ACTION = "wifi_connected";
	public static final String DRADALOR_WIFI_CONNECTION_ERROR_ACTION = "wifi_connection_error";
	
	public static final String LOGIN_TYPE = "DradalorWISPR";
	
	/**
	 * These short codes are passed both as the state reason and as the logged error code to
	 * manageLoginError.
	 */
	public static final short LOCATION_NOT_FOUND = 527;

	public static final short GW_AUTHENTICATION_TIMED_OUT = 511;
	public static final short GW_AUTHENTICATION_FAILED = 512;
	public static final short UNAUTHORIZED = 513;
	public static final short ZERO_TIME = 514;
	public static final short ACCOUNT_NOT_ACTIVE = 515;
	public static final short ACCESS_FAILURE=516;
	public static final short LOCATION_DENYED = 517;
	public static final short EMPTY_CREDENTIALS = 518;
	public static final short INTERFACE_NOT_FOUND=519;
	public static final short ERROR_SETTING_PROFILE = 520;
	public static final short INTERFACE_CONNECTION_ERROR = 521;
	public static final short NO_CONNECTION = 522;
	public static final short WRONG_WIFI_NETWORK = 523;
	public static final short WRONG_WIFI_NETWORK_NO_CONNECTION = 524;
	public static final short UNABLE_TO_REDIRECT = 525;
	public static final short HTTP_CONNECTION_FAILED = 526;
	public static final short LOCATION_CORRUPTED = 528;
	
	public static final short GENERIC_OR_TIMED_OUT = 529;

	public static final short CONTACTING_WEB_SERVICE = 5211;
	public static final short ILLEGAL_CREDENTIALS=	5210;

	/**
	 * Maximum priority over all configured networks, starting at -1; a newly added profile gets
	 * this plus one.
	 */
	private int highestPriority;

	/**
	 * Reset to -1 at the start of association; stays -1 when no open profile matches and
	 * addNetwork fails, which also skips the cleanup in loginProcedure.
	 */
	private int netId;

	/**
	 * Monitor shared by the login thread, which waits on it, and the receiver, which notifies it.
	 */
	private Object syncObj = new Object();

	private boolean isReceiverRegistered = false;

	private NewWifiStateBroadcastReceiver nwsBr = null;
    
	/**
	 * True only when the device was already on the SSID with an IP before this attempt; failure
	 * paths then leave that connection untouched.
	 */
	private boolean old_assoc_state;
	 
	   
	/**
	 * Only stores services and values; no Wi-Fi work starts until run is called on some thread.
	 */
	public DradalorWISPRWifiLoginThread(String ssid,String strUsername,String strPassword,MainService context)
	{
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		this.mainService=context;
		this.username = strUsername;
		this.password = strPassword;
		this.ssid = ssid;
		
	}

	
	public void run() {
		loginProcedure();
	}
	
	private void loginProcedure() {
		try {
			// DEFINIZIONI
			ConnectivityResponse connectivityResponse = null;
			
			String wisprCode = null;

			Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: networkPreference: " + cm.getNetworkPreference());
			Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: SSID: " + this.ssid);

			// verifyUserCredential reports its own error, so a false result simply ends the
			// procedure here.
			if (verifyUserCredential())
			{
				this.associateWiFiNetwork();
				if (this.correct_associated==false)
				{
					Log.e("babelten-engine", "DradalorWISPRWifiLoginThread: login fallito, impossibile associare rete wifi. Ssid: "+ssid);
					Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: associazione fallita\n");
					
					// Undoes the association this attempt made, but only if it was not already in
					// place and a network id exists.
					if ((old_assoc_state==false)&&(netId>-1))
					{
						wm.disableNetwork(netId);
						wm.disconnect();
					}
				
					this.manageLoginError(INTERFACE_CONNECTION_ERROR,INTERFACE_CONNECTION_ERROR,"INTERFACE_CONNECTION_ERROR");
					return;
				}
				else 
				{
					Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: rete associata\n");
			
					Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: network preference: " + cm.getNetworkPreference());
					// If connectivity is already available no portal is intercepting traffic, so
					// success is reported with reason -1 and no WISPr exchange.
					connectivityResponse = ConnectivityChecker.isConnectivityAvailable(null, null);
					if (connectivityResponse.isConnectivityAvailable())
					{
						Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: Login: login success, user is logged-in.");
						this.manageLoginSuccess((short) -1,netId);
						return;
					}
					RESTResponse restResponse = connectivityResponse.getRestResponse();
					// Without a response body there is no portal page to read the WISPr data from.
					if (restResponse == null)
					{
						Log.e("babelten-engine", "DradalorWISPRWifiLoginThread: No Server Response during Connectivity Check !");
						this.manageLoginError(HTTP_CONNECTION_FAILED,HTTP_CONNECTION_FAILED,"DradalorWISPRWifiLoginThread: No Server Response during Connectivity Check !");
						return ;
					}
					Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: Connectivity Not Available Response: "+restResponse.getBody());
					Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: Connectivity Not Available ... Analysing Response ...");
					String wisprXml = restResponse.getBody();
					// Cuts the page down to the gateway block, then escapes bare ampersands so the
					// XML parser accepts URLs containing query strings.
					wisprXml = this.searchWISPRXML(wisprXml);
					wisprXml=this.manageSpecialCharacters(wisprXml);
					
					if (wisprXml==null || wisprXml.length()==0)
					{
						Log.e("babelten-engine", "DradalorWISPRWifiLoginThread: WISPR Code NULL or Empty");
						this.manageLoginError(HTTP_CONNECTION_FAILED,HTTP_CONNECTION_FAILED,"DradalorWISPRWifiLoginThread: WISPR Code NULL or Empty");
						return;
					}
					
					WISPrInfoHandler wispr = new WISPrInfoHandler();
					Xml.parse(wisprXml,wispr);
					String wisprCodeType=wispr.getMessageType();
					Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: WISPR Type: "+wisprCodeType);
					
					
					// Only the initial redirect leads to a login; any other message type is
					// reported as HTTP_CONNECTION_FAILED.
					if (wisprCodeType.equals(WISPR_MESSAGE_TYPE_INITIAL_REDIRECT))
					{
						String logoffUrl=null;
						Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: WISPR WISPR_MESSAGE_TYPE_INITIAL_REDIRECT");
						
						String loginUrl = wispr.getLoginURL();
						Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: WISPR Login URL: "+loginUrl);
						// The login URL comes from the parsed redirect; the returned string is the
						// gateway's reply after the same extraction and escaping, or null if the
						// request threw.
						String wisprCodeResponse = this.wisprRemoteLogin(loginUrl);
						WISPrInfoHandler wisprResp = new WISPrInfoHandler();
						
						Xml.parse(wisprCodeResponse,wisprResp);
						wisprCodeType=wisprResp.getMessageType();
						if (wisprCodeType.equals(this.WISPR_MESSAGE_TYPE_AUTH_NOTIFICATION))
						{
							wisprCode=wisprResp.getResponseCode();
							logoffUrl=wisprResp.getLogoffurl();
							// Code 50 means the gateway accepted the credentials; the logoff URL,
							// when sent, is kept both in options and in stored preferences so a
							// later logout can use it.
							if (wisprCode.equals(WISPR_MESSAGE_RESP_CODE_LOGIN_SUCCEEDED))
							{
								Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: WISPR_MESSAGE_RESP_CODE_LOGIN_SUCCEEDED");
								Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: LogOff Url: "+logoffUrl);
								if (logoffUrl!=null)
								{
									BabelTenOptions.setUrlGatewayLogout(logoffUrl);
									WiFiNetworkPreferencesManager.storeLastLogoutUrl(this.mainService, logoffUrl);
								}
								this.manageLoginSuccess((short) -1, netId);
							}
							else
							{
								Log.e("babelten-engine", "DradalorWISPRWifiLoginThread: LOGIN ERROR ("+wisprCode+")");
								this.manageLoginError(HTTP_CONNECTION_FAILED,HTTP_CONNECTION_FAILED,"DradalorWISPRWifiLoginThread: WISPR LOGIN ERROR ("+wisprCode+")");
							}
						}
						else
						{
							Log.e("babelten-engine", "DradalorWISPRWifiLoginThread: LOGIN ERROR ! WISPR Type: "+wisprCodeType);
							this.manageLoginError(HTTP_CONNECTION_FAILED,HTTP_CONNECTION_FAILED,"DradalorWISPRWifiLoginThread: LOGIN ERROR ! WISPR Type: "+wisprCodeType);
						}
	
					}
					else
					{
						Log.e("babelten-engine", "DradalorWISPRWifiLoginThread: WISPR Type not handled: "+wisprCodeType);
						this.manageLoginError(HTTP_CONNECTION_FAILED,HTTP_CONNECTION_FAILED,"DradalorWISPRWifiLoginThread: WISPR Type not handled: "+wisprCodeType);
					}

				}
				
			}
		} catch (Exception ex) {
			// errore durante l'esecuzione, esco
			Log.e("babelten-engine", "Login: caught exception (" + ex.getMessage() + "), exit.");

			// Any exception, including parse errors of the portal XML, lands here; the same
			// cleanup as the association failure is applied before reporting GENERIC_OR_TIMED_OUT.
			if ((old_assoc_state==false)&&(netId>-1))
			{
				wm.disableNetwork(netId);
				wm.disconnect();
			}

			this.manageLoginError(GENERIC_OR_TIMED_OUT,GENERIC_OR_TIMED_OUT,"DradalorWISPRWifiLoginThread: GENERIC_OR_TIMED_OUT");
			return;
		}
	}
	
	
	/**
	 * Accepts credentials of 1 to 100 characters each; an empty value reports EMPTY_CREDENTIALS
	 * and a longer one ILLEGAL_CREDENTIALS, for example a 101-character password. A null value
	 * throws and is caught by loginProcedure.
	 */
	private boolean verifyUserCredential()
	{
		// Verifica che username e password non siano vuoti
		// e non superino i 100 caratteri
		if ((username.length() == 0) || (password.length() == 0)) {
			Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: Empty credentials, exit.");
			this.manageLoginError(EMPTY_CREDENTIALS,EMPTY_CREDENTIALS,"EMPTY_CREDENTIALS");
			return false;
		}
		else
		{
			if ((username.length()>100)||(password.length()>100))
			{
				Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: Error Credential Length");
				this.manageLoginError(ILLEGAL_CREDENTIALS,ILLEGAL_CREDENTIALS,"ILLEGAL_CREDENTIALS");
				return false;
			}
			
			return true;
		}

	}

	/**
	 * Posts UserName and Password as form parameters to the gateway's login URL and returns the
	 * WISPr block of the reply, prepared the same way as the portal page. Errors are only printed,
	 * so callers receive null.
	 */
	private String wisprRemoteLogin(String url)
	{
		RESTRequest request = null;
		RESTResponse response = null;
		String finaleXML=null;
		try
		{
			request = new RESTRequest(url);
			request.isMethodPOST(true);
			request.addParameter("UserName", this.username);
			request.addParameter("Password", this.password);
			Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: wisprRemoteLogin username: "+this.username);
			response = RESTRequestExecutor.completeExecute(request);
			String responseString = response.getBody();
			responseString=this.searchWISPRXML(responseString);
			responseString=this.manageSpecialCharacters(responseString);
			finaleXML=	responseString;
			Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: wisprRemoteLogin Response: "+finaleXML);
			
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return finaleXML;
	}
	
	/**
	 * Replaces every ampersand that does not start a known XML entity; for example "a=1&b=2&amp;"
	 * becomes "a=1&amp;b=2&amp;", leaving the existing entity intact.
	 */
	private String manageSpecialCharacters(String inputString)
	{
		if (inputString != null && inputString.contains("&"))
		{
			inputString = inputString.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
		}
	
		return inputString;
	}
	
	/**
	 * Returns the first WISPAccessGatewayParam element with any attributes of its opening tag
	 * dropped, or null when either tag is missing. For "<html><WISPAccessGatewayParam
	 * x='1'><Redirect/></WISPAccessGatewayParam>" the result is
	 * "<WISPAccessGatewayParam><Redirect/></WISPAccessGatewayParam>".
	 */
	private String searchWISPRXML(String inputString)
	{
		String finalString=null;
		String tag="<WISPAccessGatewayParam";
		String finaltag="</WISPAccessGatewayParam>";
		int tagIndex=inputString.indexOf(tag);
		if (tagIndex!=-1)
		{
			int openTagEnd=inputString.indexOf(">", tagIndex);
			int closeTagIndex=inputString.indexOf(finaltag,openTagEnd);
			if (closeTagIndex!=-1)
	 			finalString=tag+inputString.substring(openTagEnd, closeTagIndex+finaltag.length());
		}
		
		return finalString;
	}
	
	/**
	 * Connects to the target SSID as an open network and leaves the outcome in correct_associated.
	 * It reuses an existing open profile or adds one, enables it exclusively, and if the link is
	 * not ready at once waits up to 20 seconds for the receiver to signal.
	 */
	private void associateWiFiNetwork() {
		try {
	 		netId = -1;
			highestPriority = -1;
			
			old_assoc_state = false;
			//Se sono già associato alla rete ok
			WifiInfo wi = wm.getConnectionInfo();
			//I casi di errore sono tre
			//1. Mi sono disassociato dalla rete
			//2. Il nome della rete ora a cui sono connesso è diverso da ssid
			//3. Non ho un indirizzo IP
 			if (null != wi && null!=wi.getSSID() && (wi.getSSID().length() > 0) && wi.getSSID().replace("\"", "").equals(ssid) && (0 != wi.getIpAddress()) )
			{
				correct_associated = true;
				old_assoc_state = true;
				Log.d("babelten-engine", "Network Already Associated !");
				return;
			}
			
			List<WifiConfiguration> wcl = wm.getConfiguredNetworks();
			for (WifiConfiguration wc : wcl) {
				if (wc.SSID != null) {
					// Configured SSIDs are stored in quotes, so ssid is wrapped before comparing;
					// only profiles allowing KeyMgmt.NONE qualify, and the last matching one wins.
					if (wc.SSID.equals("\"" + ssid + "\"")) {
						if (!wc.allowedKeyManagement.isEmpty()
								&& wc.allowedKeyManagement
										.get(WifiConfiguration.KeyMgmt.NONE)) {
							netId = wc.networkId;
							Log.d("babelten-engine", "WifiConfiguration.KeyMgmt.NONE, netId: " + netId);
						}
					}
				}

				// Priority is tracked over every configured network, not only matches, so a new
				// profile outranks all of them; with priorities 3 and 7 it gets 8.
				if (wc.priority > highestPriority) {
					highestPriority = wc.priority;
				}
				
			}
			
			nwsBr = new NewWifiStateBroadcastReceiver();
			nwsBr.intentCount = 0;
			
			// The receiver is registered while holding syncObj, so its onReceive blocks until wait
			// releases the monitor and a notify cannot be lost between enabling the network and
			// waiting.
			synchronized(syncObj)
			{
				if (!isReceiverRegistered)
				{
					mainService.registerReceiver(nwsBr, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
					isReceiverRegistered = true;
				}

				if (netId > -1) {
					// The network is in the configured networks set
					wm.disconnect();
					// Passing true to enableNetwork disables the other configured networks so the
					// device connects to this one.
					boolean res =wm.enableNetwork(netId, true);
					Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: netId > -1: netId = " + netId);
					Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: enableNetwork result: " + res);
				} else {
					
					WifiConfiguration wc = new WifiConfiguration();
					wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					wc.SSID = "\"" + ssid + "\"";
					wc.priority = highestPriority + 1;
					netId = wm.addNetwork(wc);
					wm.disconnect();
					Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: enableNetwork: "+ wm.enableNetwork(netId, true));
				}
				
				// The link may already be ready right after enabling; then the receiver is removed
				// without waiting.
				wi = wm.getConnectionInfo();
				if (null != wi && null!=wi.getSSID() && (wi.getSSID().length() > 0) && wi.getSSID().replace("\"", "").equals(ssid) && (0 != wi.getIpAddress()))
				{
					correct_associated = true;
					Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: correct_associated = true\n");
					nwsBr.registered = false;
					mainService.unregisterReceiver(nwsBr);
					isReceiverRegistered = false;
				}
				else
				{
					wm.reconnect();
					Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: reconnect\n");
					// Returns on a notify from the receiver or after 20 seconds;
					// correct_associated tells which outcome occurred.
					syncObj.wait(20000);
					mainService.unregisterReceiver(nwsBr);
					isReceiverRegistered = false;
					Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: risvegliato dopo attesa associazione\n");

					Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: risvegliato dopo attesa associazione\n");
				}
				
			}
			
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("babelten-engine", "DradalorWISPRWifiLoginThread ---> "+e.getLocalizedMessage());
			// Removes the receiver so it stops reacting to later network changes after a failed
			// attempt.
			mainService.unregisterReceiver(nwsBr);
		}
	}
	
	/**
	 * Listens for network state changes during association and wakes the waiting login thread.
	 */
	class NewWifiStateBroadcastReceiver extends BroadcastReceiver {
    	public int intentCount = 0;
    	public boolean registered = false;
    	
    	public NewWifiStateBroadcastReceiver(){
    	}
    	
    	public void onReceive(Context context, Intent intent) {
    		Log.d("babelten-engine", "DradalorLoginLog  --> NewWifiStateBroadcastReceiver Intent: " + intent);
			synchronized(syncObj){
        		WifiInfo wi = wm.getConnectionInfo();
        		if (null != wi)
				{
					Log.d("babelten-engine", "DradalorLoginLog  --> NewWifiStateBroadcastReceiver: " + wi.getSSID() + "/" + wi.getIpAddress() + "/" + ssid);
				}
				else
				{
					Log.d("babelten-engine", "DradalorLoginLog  --> NewWifiStateBroadcastReceiver: wi NULL !");
				}
				// Risveglia il thread in attesa quando la rete è associata o dopo troppi intent
        		if (null != wi && null!=wi.getSSID() && (wi.getSSID().length() > 0) && wi.getSSID().replace("\"", "").equals(ssid) && (0 != wi.getIpAddress()))
        		{
        			correct_associated = true;
        			syncObj.notify();
        		}
        		else if(intentCount++ > 10){
        			syncObj.notify();
        		}
			}
    	}
	}
	
	/**
	 * Always sets the disconnected state with reason and sends the error log; a connection error
	 * entry for the current SSID and BSSID is added first only when the SSID is non-empty and the
	 * BSSID is known.
	 */
	private void manageLoginError(short reason,int error_code, String error_txt)
	{
		Log.d("babelten-engine", "DradalorWISPRWifiLoginThread("+this.ssid+") ---> Login Failure !");
		
			
			if (wm==null)
			{
				this.mainService.setStateWifiDisconnected(reason);
				this.sendDradalorWiFiErrorLog(error_code,error_txt,"");
				return;
			}
			
			
			WifiInfo wifiInfo=null;
			
			wifiInfo = wm.getConnectionInfo();
			
			
			if (wifiInfo==null)
			{
				this.mainService.setStateWifiDisconnected(reason);
				this.sendDradalorWiFiErrorLog(error_code,error_txt,"");
				return;
			}
		
			if (wifiInfo.getSSID()!=null)
			{
				if (wifiInfo.getSSID().length()<=0)
				{
					this.mainService.setStateWifiDisconnected(reason);
					this.sendDradalorWiFiErrorLog(error_code,error_txt,"");
					return;
				}
			}
			else
			{
				this.mainService.setStateWifiDisconnected(reason);
				this.sendDradalorWiFiErrorLog(error_code,error_txt,"");
				return;
			}
		
			if (wifiInfo.getBSSID()!=null)
			{
				// The SSID is stored without its surrounding quotes.
				this.mainService.addWiFiConnectionErrorLog(wifiInfo.getSSID().replace("\"",""), wifiInfo.getBSSID());
		
			}
			
			this.mainService.setStateWifiDisconnected(reason);
			this.sendDradalorWiFiErrorLog(error_code,error_txt,"");
		
			
			return;
		
	}
	
	/**
	 * Sends an error record through MessageDispatcher; the version falls back to "2.0" if the
	 * package lookup fails. Nothing is sent while Wi-Fi is disabled or connection info is missing.
	 */
	private void sendDradalorWiFiErrorLog(int error_code, String error_txt, String error_body)
	{
		Log.d("babelten-engine", "DradalorWiFiErrorLog ---> Preparing Error Log ..");
		
		String version="2.0";
		try
		{
			version=mainService.getPackageManager().getPackageInfo(mainService.getPackageName(), 0).versionName;
		}
		catch(Exception versionError)
		{
			Log.e("babelten-engine", "Error Getting Version Number: "+versionError.getLocalizedMessage());
		}
		
		if (wm == null || wm.isWifiEnabled() == false || wm.getConnectionInfo() == null)
		{
			Log.e("babelten-engine", "DradalorWiFiErrorLog ---> Error creating Error Log !");
			return;
		}
		
		// INIZIO COMPILAZIONE HEADER
		WifiInfo netInfo = wm.getConnectionInfo();
		// Uses the SSID this attempt targeted rather than the one currently connected.
		String ssid = this.ssid;
		String macNumber = netInfo.getMacAddress();
		String bssid = "";
		double rssi = -1000;
		// BSSID and signal level come from the shared selected network; without one they stay
		// empty and -1000.
		if(MainService.selectedSsid != null){
			bssid = MainService.selectedSsid.getBssid();
			rssi = MainService.selectedSsid.getRssi();
		}
		String app_id=mainService.getString(R.string.app_name_bb10)+"-"+version;
				
		MessageDispatcher.sendWiFiErrorLog(mainService, app_id, version, ssid, bssid, macNumber, error_code, error_txt, error_body,rssi);
	}
	
	
	
	/**
	 * Always sets the connected state with netID and sends the login log; connection error entries
	 * for the SSID and BSSID are deleted first when both are known, undoing what manageLoginError
	 * records.
	 */
	private void manageLoginSuccess(short reason,int netID)
	{
		Log.d("babelten-engine", "DradalorWISPRWifiLoginThread("+this.ssid+") ---> Login Success !");
		
			
			if (wm==null)
			{
				this.mainService.setStateWifiConnected(reason,netID);
				this.sendDradalorLoginLog();
				return;
			}

			
 			WifiInfo wifiInfo=wm.getConnectionInfo();
 		
 			
			if (wifiInfo==null)
			{
				this.mainService.setStateWifiConnected(reason,netID);
				this.sendDradalorLoginLog();
				return;
			}
		
			if (wifiInfo.getSSID()==null)
			{
				this.mainService.setStateWifiConnected(reason,netID);
				this.sendDradalorLoginLog();
				return;
			}
		
			if (wifiInfo.getBSSID()!=null)
			{
				this.mainService.deleteWiFiConnectionLogs4SSID(wifiInfo.getSSID().replace("\"",""), wifiInfo.getBSSID());
			}
			
			this.mainService.setStateWifiConnected(reason,netID);
			this.sendDradalorLoginLog();
		
			
			return;
		
	}
	
	/**
	 * Builds and posts one JSON login record; all failures are only logged. A failed version
	 * lookup skips the record entirely, unlike the error log.
	 */
	private void sendDradalorLoginLog()
	{
		Log.d("babelten-engine", "DradalorLoginLog ---> Preparing Login Log ..");
		
		try {
			//Getting version Number
			String version=mainService.getPackageManager().getPackageInfo(mainService.getPackageName(), 0).versionName;
			
			
			
			// Blocks the login thread for 5 seconds before reading connection details.
			Thread.sleep(5000);
			
			if (wm == null || wm.isWifiEnabled() == false || wm.getConnectionInfo() == null)
			{
				Log.e("babelten-engine", "DradalorLoginLog ---> Error creating login Log !");
				return;
			}
			
			// INIZIO COMPILAZIONE HEADER
			WifiInfo netInfo = wm.getConnectionInfo();
			// The payload SSID is the current connection's name without quotes, or "NA" when
			// absent.
			String ssid = "NA";
			if(netInfo != null && netInfo.getSSID() != null)
				ssid = netInfo.getSSID().replace("\"","");
			
			String macNumber = netInfo.getMacAddress();
			String bssid = netInfo.getBSSID();
			
			
			String wifiType = "Dradalor-Roaming";
			
			
			
			
			String mainVersion="1.0";
			String app_id=mainService.getString(R.string.app_name_bb10)+"-"+version;
			String type="LOGIN";
			long timestamp=System.currentTimeMillis();

			double lat = 0;
			double lng = 0;
			double speed = 0;
			// Coordinates default to 0 when no location is known; speed is always 0.
			if(MainService.updatedLocation != null){
				lat = MainService.updatedLocation.getLatitude();
				lng = MainService.updatedLocation.getLongitude();
			}
			
			RoamingNetworksDataSource roamingNetworksDataSource = new RoamingNetworksDataSource(mainService);
			roamingNetworksDataSource.open();
			// The roaming lookup is keyed by the targeted SSID, and a found entry appends its
			// type, for example "Dradalor-Roaming/" plus the type.
			RoamingPartnerSSIDDescriptor rnDescr = roamingNetworksDataSource.getRoamingNetworkDescriptorBySSID(this.ssid);
			if(rnDescr!=null)
			{
				wifiType+="/"+rnDescr.getType();
			}
			roamingNetworksDataSource.close();
			
			
			// The checksum is the MD5 hex of LogDescriptor.checksumCode, "#" and the header
			// timestamp, so it changes with every record.
			LogHeader header=new LogHeader(app_id,mainVersion,lat,lng, speed,timestamp,type);
			// INIZIO COMPILAZIONE PAYLOAD
			// LoginType,SSID,BSSID,MAC
			LoginLogPayload payload=new LoginLogPayload(wifiType,ssid,bssid,macNumber);
			// FINE COMPILAZIONE PAYLOAD
		
			
			LogDescriptor logDescr=new LogDescriptor(header,payload,generateMD5Checksum(LogDescriptor.checksumCode+"#"+header.getTimestamp()));
			
			//Request rest
			Gson gs=new Gson();
			boolean error=false;
			try
			{
				Log.d("babelten-engine", "DradalorLoginLog ---> Sending Log : "+gs.toJson(logDescr));
				RESTRequest request = new RESTRequest("https://hub.example/babelten/v1/api/babelten.php");
				request.isMethodPOST(true);
				// The whole JSON record is sent as a single parameter with an empty name.
				request.addParameter("", gs.toJson(logDescr));
				RESTResponse result= RESTRequestExecutor.completeExecute(request);
				Log.d("babelten-engine", "DradalorLoginLog ---> Log Respose: "+result.getBody());
			}
			catch(Exception e)
			{
				error=true;
				Log.e("babelten-engine", "DradalorLoginLog ---> Error Sending Login Log (First Attempt): "+e.getLocalizedMessage());
			}
			
			// Only an exception in the first attempt triggers one retry after 10 seconds; a second
			// failure is logged and dropped.
			if (error)
			{
				Log.d("babelten-engine", "DradalorLoginLog ---> Sleep Before Sending Log ...");
				try
				{
					Thread.sleep(10000);
					Log.d("babelten-engine", "DradalorLoginLog ---> Sending Log : "+gs.toJson(logDescr));
					RESTRequest request = new RESTRequest("https://hub.example/babelten/v1/api/babelten.php");
					request.isMethodPOST(true);
					request.addParameter("", gs.toJson(logDescr));
					RESTResponse result= RESTRequestExecutor.completeExecute(request);
					Log.d("babelten-engine", "DradalorLoginLog ---> Log Respose: "+result.getBody());

				}
				catch(Exception e)
				{
					e.printStackTrace();
					Log.e("babelten-engine", "DradalorLoginLog ---> Error Sending Login Log: "+e.getLocalizedMessage());
				}
			}
		} catch (Exception e) {
			Log.e("babelten-engine", "DradalorLoginLog ---> Exception creating login Log ! : "+e.getLocalizedMessage());
		}
		
		
	}
	
	 /**
	  * Returns the MD5 digest of key as lowercase hex, or null if hashing throws.
	  */
	 private static String generateMD5Checksum(String key) {

	        MessageDigest m = null;
	        String result = null;

	        try {
	            
	            m = MessageDigest.getInstance("MD5");

	            m.update(key.getBytes(), 0, key.length());

	            // The digest is read as a positive BigInteger and zero-padded to 32 digits, so a
	            // digest starting with byte 0x0a keeps its leading "0a".
	            result = String.format("%032x", new BigInteger(1, m.digest()));

	        } 
	        catch (Exception e) {
	            e.printStackTrace();
	        }

	        return result;
	    }

}
