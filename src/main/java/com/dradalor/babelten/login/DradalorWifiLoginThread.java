/*
 * Associates the device with a given open Wi-Fi network and logs in to its captive portal, running
 * on a worker thread through run(). loginProcedure checks the credentials, then reuses or creates
 * an open network configuration. If the device is not yet associated, it waits up to 20 seconds on
 * this object's monitor for the inner receiver to set the shared correct_associated flag. Once
 * associated, it probes a URL, reads the portal's redirect query, and sends that query with the
 * credentials to a SOAP login service; when the service asks for it, it also completes a gateway
 * login by following redirects. Failures go through manageLoginError, which records the error on
 * MainService and posts a remote error log; success goes through manageLoginSuccess, which clears
 * error counts and posts a login log.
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

import com.google.gson.Gson;
import com.dradalor.babelten.BabelTenOptions;
import com.dradalor.babelten.MainService;
import com.dradalor.babelten.R;
import com.dradalor.babelten.VigenereCipher;
import com.dradalor.babelten.storage.WiFiNetworkPreferencesManager;
import com.dradalor.bandwidth.logger.storage.LogDescriptor;
import com.dradalor.bandwidth.logger.storage.LogHeader;
import com.dradalor.bandwidth.logger.storage.LoginLogPayload;
import com.dradalor.messagedispatcher.MessageDispatcher;
import com.solbevex.rest.RESTRequest;
import com.solbevex.rest.RESTRequestExecutor;
import com.solbevex.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Thread che effettua l'associazione alla rete wi-fi e il login al portale wi-fi di Dradalor.
 */
public class DradalorWifiLoginThread implements Runnable
{
	private static final String TAG = "dradalor-login";

	/**
	 * Set by loginProcedure or by the receiver's onReceive, both while holding this object's
	 * monitor, and read after the wait to decide whether to continue with the login.
	 */
	private boolean correct_associated;

	private ConnectivityManager cm;
	private WifiManager wm;
	private MainService mainService;

	/**
	 * Network name to join, compared without quotes against what WifiManager reports.
	 */
	private String Ssid;
	private String username;
	private String password;

	/**
	 * Action, method, namespace and endpoint of the SOAP login call that loginProcedure builds
	 * after it has read the portal query string.
	 */
	private String SOAP_ACTION = "http://portal.example/AutLogin";
	private String METHOD_NAME = "Login";
	private String NAMESPACE = "http://portal.example";
	private String URLstr = "https://secure.portal.example/SmartClientWebService/AutLogin.asmx";

	/**
	 * Codes in this block are passed as errCode to MainService.setStateWifiDisconnected, and most
	 * are also sent as the remote error code; values stay in short range, for example 5210.
	 */
	public final static short GW_AUTHENTICATION_FAILED = 512;
	public final static short GW_AUTHENTICATION_TIMED_OUT = 511;

	public final static short ACCOUNT_NOT_ACTIVE = 515;
	public final static short ACCESS_FAILURE = 516;
	public final static short ZERO_TIME = 514;
	public final static short UNAUTHORIZED = 513;
	public final static short EMPTY_CREDENTIALS = 518;
	public final static short LOCATION_DENYED = 517;

	public final static short ILLEGAL_CREDENTIALS = 5210;
	public final static short CONTACTING_WEB_SERVICE = 5211;

	public final static short ERROR_SETTING_PROFILE = 520;
	public final static short INTERFACE_NOT_FOUND = 519;
	public final static short INTERFACE_CONNECTION_ERROR = 521;
	public final static short NO_CONNECTION = 522;
	public final static short WRONG_WIFI_NETWORK = 523;
	public final static short WRONG_WIFI_NETWORK_NO_CONNECTION = 524;
	public final static short UNABLE_TO_REDIRECT = 525;
	public final static short HTTP_CONNECTION_FAILED = 526;
	public final static short LOCATION_NOT_FOUND = 527;
	public final static short LOCATION_CORRUPTED = 528;
	public final static short GENERIC_OR_TIMED_OUT = 529;

	/**
	 * Tracks whether the receiver is currently registered, so it is not registered twice; it is
	 * reset after each unregister.
	 */
	private boolean isReceiverRegistered;
	
	/**
	 * Credentials are deciphered here, not later. When IMSI auth is active, the values are kept
	 * exactly as given, so a null username or password reaches the length checks and the resulting
	 * exception is reported by main as GENERIC_OR_TIMED_OUT.
	 */
	public DradalorWifiLoginThread(String ssid, String strUsername, String strPassword, MainService context) 
	{
		isReceiverRegistered = false;	
		
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		mainService = context;

		username = strUsername;
		password = strPassword;
		
		// Null inputs become empty strings, so loginProcedure's empty-credential check can reject
		// them as EMPTY_CREDENTIALS.
		if (!BabelTenOptions.isImsiAuthActive)
		{
			if(password == null)
				password = "";
			
			if(username == null)
				username = "";
			
			VigenereCipher cipher = new VigenereCipher();
			
			// The stored password is enciphered; a null result from deCipher is also turned into
			// "" just below.
			password = cipher.deCipher(password);
			
			if(password == null)
				password = "";
		}

		Ssid = ssid;
	}

	@Override
	public void run() {
		main();
	}

	/**
	 * avvia la procedura di login gestendo le eccezioni non previste.
	 *
	 */
	private void main() 
	{
		// Any exception escaping the procedure, including a parse failure of the web-service code,
		// ends as a GENERIC_OR_TIMED_OUT failure with the exception message, so the caller always
		// gets a state change.
		try 
		{
			loginProcedure();
		} 
		catch (Exception e) 
		{
			Log.e("babelten-engine", "DradalorWifiLoginThread Exception: " + e.getLocalizedMessage());
			manageLoginError(GENERIC_OR_TIMED_OUT, GENERIC_OR_TIMED_OUT, e.getLocalizedMessage());
		}
	}
	
	/**
	 * procedura di login eseguita nel contesto del thread.
	 *
	 */
	private void loginProcedure() 
	{
		// netId stays -1 unless a configuration is found or added; the cleanup branches only
		// disable a network when netId is above -1 and the device was not already associated at
		// the start.
		int netId = -1;
		int highestPriority = -1;
		boolean old_assoc_state = false;
		
		Log.d("babelten-engine", "DradalorLogin ---> Starting Login to: " + Ssid);

		Log.d(TAG, "LoginProcedureThread: networkPreference: "
				+ cm.getNetworkPreference());
		
		Log.d(TAG, "LoginProcedureThread: Dradalor SSID: " + Ssid);

		// Empty credentials stop the login before any network change is made.
		if ((username.length() == 0) || (password.length() == 0)) 
		{
			Log.d(TAG, "LoginProcedureThread: Empty credentials, exit.");
			manageLoginError(EMPTY_CREDENTIALS, EMPTY_CREDENTIALS, "EMPTY_CREDENTIALS");
			return;
		}
		
		// Length limits: more than 25 username characters or 40 password characters are rejected
		// as ILLEGAL_CREDENTIALS.
		if ((username.length() > 25) || (password.length() > 40)){
			
			Log.d(TAG, "LoginProcedureThread: Error Credential Length");
			manageLoginError(ILLEGAL_CREDENTIALS, ILLEGAL_CREDENTIALS, "ILLEGAL_CREDENTIALS");
			return;
		}

		// verifica se il dispositivo e' gia' associato alla rete corretta.
		WifiInfo wi = wm.getConnectionInfo();
		// getSSID may return the name wrapped in double quotes, so the quotes are stripped before
		// comparing. A non-zero IP address means the association has already obtained an address.
		if (wi != null && wi.getSSID()!= null && wi.getSSID().replace("\"", "").equals(Ssid) && wi.getIpAddress() != 0)
		{
			correct_associated = true;
			old_assoc_state = true;
			Log.d(TAG, "rete gi" + "\u221A\u2020" + " associata");
		}
		else
		{
			// cerca la configurazione della rete e la configura per la
			// connessione.
			List<WifiConfiguration> wcl = wm.getConfiguredNetworks();
			// Every configured network is scanned, both to find an open configuration for Ssid and
			// to learn the highest priority in use.
			for (WifiConfiguration wc : wcl) 
			{
				
				// Configured SSIDs are stored with surrounding quotes, so the target is quoted
				// before comparing.
				if (wc.SSID != null && wc.SSID.equals('"' + Ssid + '"')) 
				{
					// la rete wifi cercata ha una configurazione.
					// verifica che l'autenticazione prevista per la rete wi-fi
					// sia WifiConfiguration.KeyMgmt.NONE.
					
					if (!wc.allowedKeyManagement.isEmpty()
							&& wc.allowedKeyManagement
									.get(WifiConfiguration.KeyMgmt.NONE)) 
					{
						netId = wc.networkId;
						Log.d(TAG, "WifiConfiguration.KeyMgmt.NONE, netId: "
								+ netId);
					}
				}
				
				// Priority is taken from all configurations, not only matches, so a new
				// configuration can be placed above every existing one.
				if (wc.priority>highestPriority)
					highestPriority=wc.priority;
				
			}
			
			// intentCount limits how many non-matching broadcasts the receiver tolerates before
			// waking this thread without a successful association.
			NewWifiStateBroadcastReceiver nwsBr = new NewWifiStateBroadcastReceiver();
			nwsBr.intentCount = 0;

			// The receiver is registered and the network enabled while holding the monitor. This
			// way a broadcast arriving early blocks in onReceive until wait() releases the
			// monitor, and its notify cannot be lost.
			synchronized (this) 
			{
				try
				{
					if(!isReceiverRegistered)
					{
						mainService.registerReceiver(nwsBr, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
						isReceiverRegistered = true;
					}
				}
				catch(Exception e)
				{
					Log.e("babelten-engine", "DradalorWiFiLoginThread ---> " + e.getLocalizedMessage());
				}
			
				if (netId > -1)
				{
					// The second argument true asks WifiManager to disable the other configured
					// networks, so the device moves to this one.
					boolean res = wm.enableNetwork(netId, true);
					Log.d(TAG, "LoginProcedureThread: netId > -1: netId = " + netId);
					Log.d(TAG, "LoginProcedureThread: enableNetwork result: " + res);
				}
				else
				{
					// nessuna configurazione aperta trovata: ne crea una nuova con priorita' massima
					WifiConfiguration wc = new WifiConfiguration();
					wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					wc.SSID = "\"" + Ssid + "\"" ;
					wc.priority = highestPriority+1;
					netId = wm.addNetwork(wc);
					wm.disconnect();
					Log.d(TAG, "LoginProcedure: enableNetwork: " + wm.enableNetwork(netId, true));
				}
					
				// verifica che il dispositivo sia stato associato alla base station di Dradalor corretta.
				wi = wm.getConnectionInfo();
				// Re-checked immediately, because enabling may associate at once; in that case the
				// receiver is dropped and no wait is needed.
				if ((wi != null) && (wi.getSSID() != null) && (wi.getSSID().replace("\"", "").equals(Ssid)) && (wi.getIpAddress() != 0)) 
				{
					correct_associated = true;
					Log.d("dradalor-login", "WifiLogin: correct_associated = true\n" );
					nwsBr.registered = false;
					try
					{
						mainService.unregisterReceiver(nwsBr);
					}
					catch(Exception e)
					{
						Log.e("babelten-engine", e.getLocalizedMessage());
					}
					isReceiverRegistered = false;
				} 
				else 
				{
					// Waits at most 20 s for a notify from the receiver. After waking, for
					// whatever reason, correct_associated alone decides whether the login
					// continues.
					wm.reconnect();
					Log.d("dradalor-login", "WifiLogin: reconnect\n" );
					try 
					{
						// attende la notifica del receiver o il timeout
						this.wait(20000);
						try
						{
							mainService.unregisterReceiver(nwsBr);
						}
						catch(Exception e)
						{
							Log.e("babelten-engine", e.getLocalizedMessage());
						}
						isReceiverRegistered = false;
						
						Log.d("dradalor-login", "WifiLogin: risvegliato dopo attesa associazione\n" );
						Log.d("dradalor-login", "WifiLogin: risvegliato dopo attesa associazione\n" );
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
					
		}
			

		// Only an associated device goes on to the portal steps; otherwise the final else reports
		// INTERFACE_CONNECTION_ERROR.
		if (correct_associated == true) 
		{
			Log.d(TAG, "LoginProcedure: rete associata ");
			Log.d("dradalor-login", "WifiLogin: rete associata\n" );

			// rilascia la feature HIPRI della rete mobile.
			Log.w(TAG, "network preference: " + cm.getNetworkPreference());
			// Releases the mobile high-priority feature, so the HTTP probes that follow are not
			// routed over mobile data.
			cm.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
			

			// test della connessione ad internet: chiamata a
			// testUrlAvaiable()
			Log.d(TAG, "Login: test network.");
			boolean urlAvailable = false;
			
			urlAvailable = testUrlAvaiable();
			// The first probe counts as attempt 1 and the loop adds at most two more. If all fail,
			// three probes run and attempts ends at 3; if the second succeeds, attempts is 2.
			int attempts =1;
			while (urlAvailable== false)
			{
				urlAvailable = testUrlAvaiable();
				attempts = attempts + 1;
				if (attempts >=3)
					break;
			}
			Log.i(TAG, "Prove di testUrlAvaiable: " + attempts);
			Log.d("dradalor-login", "WifiLogin: Prove di testUrlAvaiable: " + attempts +"\n" );
			
			// A network with the right name on which the probe URL cannot be reached is treated as
			// not the expected network.
			if (urlAvailable == false) 
			{
				Log.w(TAG, "Login Error: Connesso ad una rete Dradalor non originale");
				Log.d("dradalor-login", "WifiLogin: Connesso ad una rete Dradalor non originale\n" );
				manageLoginError(WRONG_WIFI_NETWORK, WRONG_WIFI_NETWORK, "WRONG_WIFI_NETWORK");
				
				if (old_assoc_state == false && netId > -1 ){
					wm.disableNetwork(netId);
					wm.disconnect();
				}
				return;
			}

			// ottiene la query string dal gateway di autenticazione contattando il portale
			// wi-fi di Dradalor con chiamata http "GET".
			Log.d(TAG, "Login: get query string from the gateway.");
			
			HttpURLConnection httpConn;
			String queryString = null;
			try 
			{
				
				// Redirects are not followed, so the portal's 3xx redirect and its Location header
				// can be read directly.
				URL aURL = new URL(BabelTenOptions.getUrlAvailableIfLoggedin());
				httpConn = (HttpURLConnection) aURL.openConnection();
				httpConn.setRequestMethod("GET");
				httpConn.setInstanceFollowRedirects(false);
				httpConn.setConnectTimeout(30000);
				httpConn.setReadTimeout(30000);

				httpConn.connect();

				int httpResCode = httpConn.getResponseCode();

				// A 3xx reply means the gateway intercepted the request; its Location URL carries
				// the query string the SOAP login needs.
				if (httpResCode >= 300 && httpResCode < 400)
				{
					
					Log.d(TAG, "Login: httpResCode: " + httpResCode);

					String redirLoc = httpConn
							.getHeaderField("Location");

					if (redirLoc == null) 
					{
						httpConn.disconnect();
						Log.d(TAG, "Login: header 'location' not found, exit.");
						manageLoginError(LOCATION_NOT_FOUND, LOCATION_NOT_FOUND, "Header 'location' not found ! LOCATION_NOT_FOUND");

						if (old_assoc_state == false && netId > -1 ){
							wm.disableNetwork(netId);
							wm.disconnect();
						}
						return;
					}

					// getQuery returns null when the Location URL has no query part; that case is
					// rejected below as LOCATION_CORRUPTED.
					queryString = (new URL(redirLoc)).getQuery();
					
					Log.d("babelten-engine", "queryString:" + queryString);
					
					if((queryString!=null) && (queryString.length() > 0))
					{
						// The location type is the first character of the value after "ltm=", or
						// after "lt=" if "ltm" is absent; the offsets 4 and 3 skip the name and
						// the '='. Example: "a=1&ltm=b2&x=y" gives ltmIndex 4, startIndex 8,
						// endIndex 10, locationInfo "b2", type 'b'.
						int ltmIndex = queryString.indexOf("ltm");
						
						int startIndex;
						if(ltmIndex >= 0)
							startIndex = ltmIndex + 4;
						else if(queryString.indexOf("lt") >= 0)
							startIndex = queryString.indexOf("lt")+3;
						else
							startIndex = -1;
						
						Log.d("babelten-engine", "LocationType StartIndex:" + startIndex);
						
						if(startIndex >= 0)
						{
							int endIndex = queryString.indexOf("&", startIndex);
							// The value runs to the next '&', or to the end of the query when it
							// is the last parameter.
							if(endIndex < 0)
								endIndex = queryString.length();
							
							String locationInfo = queryString.substring(startIndex, endIndex);
							Log.d("babelten-engine", "LocationType --> LocationInfo Range: (" + startIndex + ";" + endIndex + ")");
							Log.d("babelten-engine", "LocationType --> LocationInfo:" + locationInfo);
							
							if((locationInfo!=null) && (locationInfo.length() > 0))
							{
								char locationType = locationInfo.charAt(0);
								
								Log.d("babelten-engine", "LocationType:" + locationType);
								
								if(locationType == 'b')
								{
									Log.d("babelten-engine", "DradalorLogin(" + Ssid + ") ---> BIZ Location Detected !");
									
									// When the biz check is on, a 'b' location aborts with
									// ACCESS_FAILURE. Unlike the other failures, it disables the
									// network whenever netId is valid, even if it was already
									// associated.
									if(MainService.is_biz_check_active)
									{
										Log.d("babelten-engine", "DradalorLogin(" + Ssid + ") ---> BIZ Connection Not Allowed !");
									
										httpConn.disconnect();
										manageBizLoginError(ACCESS_FAILURE);
										
										if(netId > -1)
										{
											wm.disableNetwork(netId);
											wm.disconnect();
										}
										
										return;
									}
									else
										Log.d("babelten-engine", "DradalorLogin(" + Ssid + ") ---> BIZ Connection Allowed !");
								}
								else
								{
									Log.d("babelten-engine", "DradalorLogin(" + Ssid + ") ---> Location TOP or FUN Detected !");
									Log.d("babelten-engine", "LocationType TOP or FUN Detected");
								}
							}
							else
							{
								Log.d("babelten-engine", "LocationType NA !");
							}
						}	
					}

					String serverhost = (new URL(redirLoc)).getHost();
					
					Log.d(TAG, "Login: Nome dell'host del server: " + serverhost);
					
					// Checked after the type parsing, which already skips a null query, so a
					// redirect without a query ends here.
					if (queryString == null) 
					{
						httpConn.disconnect();
						Log.d(TAG, "Login: header 'location' corrupted, exit.");
						manageLoginError(LOCATION_CORRUPTED, LOCATION_CORRUPTED, "header location corrupted. LOCATION_CORRUPTED");
						
						if (old_assoc_state == false && netId > -1 ){
							wm.disableNetwork(netId);
							wm.disconnect();
						}
						return;
					}

					httpConn.disconnect();
				}
				else
				{	
					// A plain 200 means the request passed without interception, so the device is
					// treated as already logged in and the SOAP call is skipped.
					if(httpResCode == 200)
					{
						//Wifi già loggato
						httpConn.disconnect();
						Log.d(TAG, "Login: already logged-in, exit.");
						// -1 is the errCode used on both success paths.
						manageLoginSuccess((short) -1, netId);
						
						return;
					}
					else
					{	
						httpConn.disconnect();
						Log.d(TAG, "Login: connection failed, exit.");
						manageLoginError(HTTP_CONNECTION_FAILED, HTTP_CONNECTION_FAILED, "Get QueryString from the gateway HTTP_CONNECTION_FAILED");
	
						if (old_assoc_state == false && netId > -1 ){
							wm.disableNetwork(netId);
							wm.disconnect();
						}
						return;
					}
				}
				
			} 
			catch (Exception ex) 
			{
				Log.d(TAG, "Login: caught exception (" + ex.getMessage()+ "), exit.");
				manageLoginError(GENERIC_OR_TIMED_OUT, GENERIC_OR_TIMED_OUT, "GENERIC_OR_TIMED_OUT");

				if (old_assoc_state == false && netId > -1 ){
					wm.disableNetwork(netId);
					wm.disconnect();
				}
				return;
			}

			int resCode = 0;
			SoapObject response;
			SoapPrimitive code;
			// The SOAP request carries the portal query string and the deciphered credentials.
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("QueryString", queryString);
			request.addProperty("Username", username);
			request.addProperty("Password", password);

			// SOAP 1.2 envelope in .NET mode, as the ksoap2 settings for the service require.
			SoapSerializationEnvelope soapEnvelop = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);// 1.2使用VER12
			soapEnvelop.dotNet = true;// 微软的服务一般为net
			soapEnvelop.setOutputSoapObject(request);

			try 
			{
				URL url = new URL(URLstr);
				
				
				// The HTTPS transport is built from the parts of URLstr and uses a 20 s timeout.
				HttpsTransportSE httpsTrans = new HttpsTransportSE(url.getHost(), url.getPort(), url.getFile(), 20000 );
				
				httpsTrans.call(SOAP_ACTION, soapEnvelop);
				response = (SoapObject) soapEnvelop.getResponse();
				// The response must contain a "Code" property; any missing or non-primitive value
				// throws here or later, and main reports it as a generic failure.
				code = (SoapPrimitive) response.getProperty("Code");

				Log.i(TAG, "LoginProcedure: web service response code: " + code);
			} 
			catch (MalformedURLException e) 
			{
				Log.e(TAG, "LoginProcedure: Expection: " + e.getLocalizedMessage());
				manageLoginError(CONTACTING_WEB_SERVICE, CONTACTING_WEB_SERVICE, "CONTACTING_WEB_SERVICE");
				
				if (old_assoc_state == false && netId > -1 ){
					wm.disableNetwork(netId);
					wm.disconnect();
				}
				return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				manageLoginError(CONTACTING_WEB_SERVICE, CONTACTING_WEB_SERVICE, "CONTACTING_WEB_SERVICE");
				
				if (old_assoc_state == false && netId > -1 ){
					wm.disableNetwork(netId);
					wm.disconnect();
				}
				return;
			} 
			catch (XmlPullParserException e) 
			{
				e.printStackTrace();
				manageLoginError(CONTACTING_WEB_SERVICE, CONTACTING_WEB_SERVICE, "CONTACTING_WEB_SERVICE");
				
				if (old_assoc_state == false && netId > -1 ){
					wm.disableNetwork(netId);
					wm.disconnect();
				}
				return;
			}
			// The numeric code selects the outcome: 100 and 50 continue to the gateway step, and
			// the other listed codes map to specific error constants.
			resCode = Integer.parseInt(code.toString());

			switch (resCode) 
			{
			case 302:
				Log.w(TAG, "Login: empty credentials, exit.");
				manageLoginError(EMPTY_CREDENTIALS, 302, "EMPTY_CREDENTIALS");
				
				if (old_assoc_state == false && netId > -1 ){
					wm.disableNetwork(netId);
					wm.disconnect();
				}
				return;
			case 100:
				Log.d(TAG, "Login: success.");
				break;
			case 306:
				Log.w(TAG, "Login: access failure, exit.");
				manageLoginError(ACCESS_FAILURE, 306, "ACCESS_FAILURE");
				
				if (old_assoc_state == false && netId > -1 ){
					wm.disableNetwork(netId);
					wm.disconnect();
				}
				return;
			case 307:
				Log.w(TAG, "Login: account not active, exit.");
				manageLoginError(ACCOUNT_NOT_ACTIVE, 307, "ACCOUNT_NOT_ACTIVE");
				
				if (old_assoc_state == false && netId > -1 ){
					wm.disableNetwork(netId);
					wm.disconnect();
				}
				
				// Sets the disconnected state a second time with ACCOUNT_NOT_ACTIVE, after
				// manageLoginError has already done so.
				mainService.setStateWifiDisconnected(ACCOUNT_NOT_ACTIVE);
				return;
			case 308:
				Log.w(TAG, "Login: zero time, exit.");
				manageLoginError(ZERO_TIME, 308, "ZERO_TIME");
				
				if (old_assoc_state == false && netId > -1 ){
					wm.disableNetwork(netId);
					wm.disconnect();
				}
				return;
			case 309:
				Log.w(TAG, "Login: unauthorize, exit.");
				manageLoginError(UNAUTHORIZED, 309, "UNAUTHORIZED");
				
				if (old_assoc_state == false && netId > -1 ){
					wm.disableNetwork(netId);
					wm.disconnect();
				}
				return;
			case 305:
				Log.w(TAG, "Login: location denyed, exit.");
				manageLoginError(LOCATION_DENYED, 305, "LOCATION_DENYED");
				
				if (old_assoc_state == false && netId > -1 ){
					wm.disableNetwork(netId);
					wm.disconnect();
				}
				return;
			case 60:
				Log.w(TAG, "Login AUT: access failure, exit.");
				manageLoginError(ACCESS_FAILURE, 60, "ACCESS_FAILURE");
				
				if (old_assoc_state == false && netId > -1 ){
					wm.disableNetwork(netId);
					wm.disconnect();
				}
				return;
			case 70:
				Log.w(TAG, "Login: already connected, exit.");
				manageLoginError(ACCESS_FAILURE, 70, "ALREADY_CONNECTED");
				
				if (old_assoc_state == false && netId > -1 ){
					wm.disableNetwork(netId);
					wm.disconnect();
				}
				return;
			case 50:
				Log.d(TAG, "Login AUT: success.");
				break;
			default:
				Log.w(TAG, "Login: login failed (code " + resCode + "), exit.");
				// Unknown codes are shifted into a separate range by adding 10000 and narrowing to
				// short; for example, code 400 is reported as 10400 for both arguments.
				manageLoginError((short) (resCode + 10000), (short) (resCode + 10000), "GENERIC_LOGIN_ERROR");
				
				if (old_assoc_state == false && netId > -1 ){
					wm.disableNetwork(netId);
					wm.disconnect();
				}
				return;
			}

			// effective login procedure to contact the wi-fi portal of
			// Dradalor.
			try 
			{
				Log.d(TAG, "Login: contact the gateway.");
				String redUrlCheck = "";
				
				// A missing RedirectURL becomes "", which gatewayAuthentication then fails to
				// parse as a URL, so it returns false.
				if(response.getProperty("RedirectURL") == null)
					redUrlCheck = "";
				else
					redUrlCheck = ((SoapPrimitive) response.getProperty("RedirectURL")).toString();
				// "AUT_LOGIN" indica che non serve l'autenticazione sul gateway
				if (redUrlCheck.equals("AUT_LOGIN")
						|| gatewayAuthentication(redUrlCheck) == true) 
				{
					Log.d("babelten-engine", "UrlGatewayLogout:" + 
							response.getProperty("LogoutURL"));
					
					String logoutUrl = null;
					
					// The logout URL is kept both in the in-memory options and in stored
					// preferences, so it is still available after a restart.
					if(response.getProperty("LogoutURL") != null)
						logoutUrl = ((SoapPrimitive) response.getProperty("LogoutURL")).toString();
					
					if(logoutUrl!=null)
					{
						BabelTenOptions.setUrlGatewayLogout(logoutUrl);
						WiFiNetworkPreferencesManager.storeLastLogoutUrl(mainService, logoutUrl);
					}
				} 
				else 
				{
					Log.w(TAG, "Login: gateway authentication failed, exit.");
					manageLoginError(GW_AUTHENTICATION_FAILED, GW_AUTHENTICATION_FAILED, "GW_AUTHENTICATION_FAILED");

					if (old_assoc_state == false && netId > -1 ){
						wm.disableNetwork(netId);
						wm.disconnect();
					}
					return;
				}
			} 
			catch (Exception ex) 
			{
				// Exceptions from reading the response properties or from the gateway step are all
				// reported as GW_AUTHENTICATION_TIMED_OUT.
				Log.w(TAG, "Login: caught exception (" + ex.getMessage() + "), exit.");
				manageLoginError(GW_AUTHENTICATION_TIMED_OUT, GW_AUTHENTICATION_TIMED_OUT, "GW_AUTHENTICATION_TIMED_OUT");
				
				if (old_assoc_state == false && netId > -1 ){
					wm.disableNetwork(netId);
					wm.disconnect();
				}
				return;
			}

			Log.d(TAG, "Login: login success, user is logged-in.");
						
			
			// Both success paths pass the current netId, which is -1 when the network was already
			// associated at the start.
			manageLoginSuccess((short) -1, netId);
		} 
		else 
		{
			Log.e(TAG,"LoginProcedure: login fallito, impossibile associare rete wifi. Ssid: " + Ssid);
			Log.d("dradalor-login", "WifiLogin: associazione fallita\n" );
			
			manageLoginError(INTERFACE_CONNECTION_ERROR, INTERFACE_CONNECTION_ERROR, "INTERFACE_CONNECTION_ERROR");
			
			if (old_assoc_state == false && netId > -1 ){
				wm.disableNetwork(netId);
				wm.disconnect();
			}
		}
	}
	
	/**
	 * Records the failure with count LOGIN_ATTEMPTS_LIMIT+1, one above the limit, then sets the
	 * disconnected state; no remote error log is sent.
	 */
	private void manageBizLoginError(short errCode)
	{
		if(wm!=null)
		{
			WifiInfo wifiInfo = wm.getConnectionInfo();
			
			if((wifiInfo != null) && (wifiInfo.getSSID()!=null) && (wifiInfo.getBSSID()!=null))
			{
				Log.d("babelten-engine", "DradalorLogin(" + Ssid + "/" + wifiInfo.getBSSID() + ") ---> BIZ Login Failure !");
				mainService.addWiFiConnectionErrorLogWithCount(wifiInfo.getSSID().replace("\"", ""), wifiInfo.getBSSID(), MainService.LOGIN_ATTEMPTS_LIMIT+1);
			}
		}
		
		mainService.setStateWifiDisconnected(errCode);
	}

	/**
	 * errCode drives the local disconnected state, while dradalorErrCode is the code sent in the
	 * remote log; the raw web-service code, such as 306, goes only in the latter.
	 */
	private void manageLoginError(short errCode, int dradalorErrCode, String errMsg)
	{
		Log.e("babelten-engine", "DradalorLogin(" + Ssid + ") ---> Login Failure !");
		
		if(wm!=null)
		{
			WifiInfo wifiInfo = wm.getConnectionInfo();
			
			// The per-SSID/BSSID error count is recorded only when the current connection reports
			// a non-empty SSID and a BSSID.
			if((wifiInfo != null) && (wifiInfo.getSSID()!=null) && (wifiInfo.getSSID().length()>0) && (wifiInfo.getBSSID()!=null))
			{
				Log.e("babelten-engine", "DradalorLogin(" + Ssid + ") ---> Addind error count (" + wifiInfo.getSSID().replace("\"", "") + "," + wifiInfo.getBSSID() + ")");
				mainService.addWiFiConnectionErrorLog(wifiInfo.getSSID().replace("\"", ""), wifiInfo.getBSSID());
			}
		}
		
		mainService.setStateWifiDisconnected(errCode);
		
		sendDradalorWiFiErrorLog(dradalorErrCode, errMsg, "");
	}
	
	/**
	 * Failures here, including a missing package version, are only logged, so reporting an error
	 * never throws back into the login flow.
	 */
	private void sendDradalorWiFiErrorLog(int dradalorErrCode, String errMsg, String wifiStatusDradalorCode)
	{
		try
		{
			Log.d("babelten-engine", "DradalorWiFiErrorLog ---> Preparing Error Log ..");
			
			String versionName = "";
			versionName = mainService.getPackageManager().getPackageInfo(mainService.getPackageName(), 0 ).versionName;
		
			// The log is sent only while Wi-Fi is enabled. The SSID is the target Ssid, not the
			// one currently reported, and BSSID and RSSI come from MainService.selectedSsid when
			// it is set; otherwise they are sent as "" and -1000.
			if((wm!=null) && wm.isWifiEnabled() && wm.getConnectionInfo()!=null)
			{
				String ssid = "";
				String macAddress = "";
				String bssid = "";
				double rssi = -1000;
				
				WifiInfo netInfo = wm.getConnectionInfo();
			
				ssid = Ssid;
				macAddress = netInfo.getMacAddress();
				bssid = "";
				rssi = -1000;
						
				if(MainService.selectedSsid != null)
				{
					bssid = MainService.selectedSsid.getBssid();
					rssi = MainService.selectedSsid.getRssi();
				}
				
				String app = mainService.getString(R.string.app_name_bb10) + "-" + versionName;
				
				MessageDispatcher.sendWiFiErrorLog(mainService, app, versionName, ssid, bssid, macAddress,
				dradalorErrCode, errMsg, wifiStatusDradalorCode, rssi);
			}
			else
				Log.e("babelten-engine", "DradalorWiFiErrorLog ---> Error creating Error Log !");
		}
		catch(Exception e)
		{
			Log.e("babelten-engine" ,"sendDradalorWiFiErrorLog: " + e.getLocalizedMessage());
		}		
	}
	
	/**
	 * Clears the stored error logs for the current SSID/BSSID before switching MainService to the
	 * connected state.
	 */
	private void manageLoginSuccess(short errCode, int netId)
	{
		Log.d("babelten-engine", "DradalorLogin(" + Ssid + ") ---> Login Success !");
		
		if(wm!=null)
		{
			WifiInfo wifiInfo = wm.getConnectionInfo();
			
			if((wifiInfo != null) && (wifiInfo.getSSID()!=null) && (wifiInfo.getBSSID()!=null))
				mainService.deleteWiFiConnectionLogs4SSID(wifiInfo.getSSID().replace("\"", ""), wifiInfo.getBSSID());
		}
		
		mainService.setStateWifiConnected(errCode,netId);
		
		// Runs on the login thread and blocks it for at least 5 s, plus any retry delay.
		sendDradalorLoginLog();
	}
	
	private void sendDradalorLoginLog()
	{
		Log.d("babelten-engine", "DradalorLoginLog ---> Preparing Login Log ..");
		
		// Fallback version, used only if the package lookup throws.
		String versionName = "1.2.5.9";
		
		try
		{
			versionName = mainService.getPackageManager().getPackageInfo(mainService.getPackageName(), 0 ).versionName;
		}
		catch(Exception e)
		{
			Log.e("babelten-engine", "Error Getting Version Number: " + e.getLocalizedMessage());
		}
		 
		try
		{
			// Waits 5 s before reading the connection details for the log.
			Thread.sleep(5000);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		if((wm!=null) && wm.isWifiEnabled() && wm.getConnectionInfo()!=null)
		{
			WifiInfo netInfo = wm.getConnectionInfo();
			String ssid = "NA";
			
			if((netInfo!=null) && (netInfo.getSSID()!=null))
				ssid = netInfo.getSSID().replace("\"", "");
			
			String macAddress = netInfo.getMacAddress();
			String bssid = netInfo.getBSSID();
			String wifiType = "Dradalor";
			String wifiTypeVersion = "1.0";
					
			String app = mainService.getString(R.string.app_name_bb10) + "-" + versionName;
						
			String loginLog = "LOGIN";
			long logTimestamp = System.currentTimeMillis();
			
			double speed = 0;
			double lat = 0;
			double lon = 0;
			
			if(MainService.updatedLocation != null)
			{
				lat = MainService.updatedLocation.getLatitude();
				lon = MainService.updatedLocation.getLongitude();
			}
			
			LogHeader logHeader = new LogHeader(app, wifiTypeVersion, lat, lon, speed, logTimestamp, loginLog);
			LoginLogPayload loginLogPayload = new LoginLogPayload(wifiType,ssid,bssid,macAddress);
		
			// The checksum is the MD5 of LogDescriptor.checksumCode, "#" and the header timestamp,
			// so it changes with each log.
			LogDescriptor logDescr = new LogDescriptor(logHeader, loginLogPayload, generateMD5Checksum(LogDescriptor.checksumCode + "#" + logHeader.getTimestamp()));					
		    Gson gson = new Gson();
		    
		    boolean error = false;
		    
			try
			{
				Log.d("babelten-engine", "DradalorLoginLog ---> Sending Log : " + gson.toJson(logDescr));
		    
		    	RESTRequest request;
		    	request = new RESTRequest("https://hub.portal.example/babelten/v1/api/babelten.php");
		    	
		    	request.isMethodPOST(true);
		    	// The whole JSON document is sent as one POST parameter with an empty name.
		    	request.addParameter("", gson.toJson(logDescr));
		    
		    	RESTResponse result = RESTRequestExecutor.completeExecute(request);
		    
		    	Log.d("babelten-engine", "DradalorLoginLog ---> Log Respose: " + result.getBody());
			}
			catch(Exception e)
			{
				error = true;
				Log.e("babelten-engine", "DradalorLoginLog ---> Error Sending Login Log (First Attempt): " + e.getLocalizedMessage());
			}
				
			// One retry only, after a 10 s pause; a second failure is just logged.
			if(error==true)
			{
				Log.d("babelten-engine", "DradalorLoginLog ---> Sleep Before Sending Log ...");
		
				try
				{
					Thread.sleep(10000);

					Log.d("babelten-engine", "DradalorLoginLog ---> Sending Log : " + gson.toJson(logDescr));
		    
					RESTRequest request;
			   		request = new RESTRequest("https://hub.portal.example/babelten/v1/api/babelten.php");
				    	
					request.isMethodPOST(true);
					request.addParameter("", gson.toJson(logDescr));
				    
					RESTResponse result = RESTRequestExecutor.completeExecute(request);
				    
				    Log.d("babelten-engine", "DradalorLoginLog ---> Log Respose: " + result.getBody());	
				} 
				catch(Exception e)
				{
					e.printStackTrace();
					Log.e("babelten-engine", "DradalorLoginLog ---> Error Sending Login Log: " + e.getLocalizedMessage());
				}
			}
		}
		else
		{
			Log.e("babelten-engine", "DradalorLoginLog ---> Error creating login Log !");
		}
	}

	/**
	 * Wakes the login thread waiting in loginProcedure, either when the device reaches Ssid with
	 * an address or after too many other network-state broadcasts.
	 */
	class NewWifiStateBroadcastReceiver extends BroadcastReceiver 
	{
		public int intentCount = 0;
		public boolean registered = false;

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Locks the outer instance so its flag update and notify happen while loginProcedure
			// is waiting and not in between its checks.
			synchronized (DradalorWifiLoginThread.this) 
			{
				WifiInfo wi = wm.getConnectionInfo();
				
				if (wi != null && wi.getSSID()!=null && wi.getSSID().replace("\"", "").equals(Ssid) && wi.getIpAddress() != 0)
				{
					correct_associated = true;
					DradalorWifiLoginThread.this.notify();
				} 
				else if (intentCount++ > 10) 
				{
					DradalorWifiLoginThread.this.notify();
				}
			}
		}
	}

	/**
	 * method used to test URL
	 * @return boolean
	 */
	private boolean testUrlAvaiable() 
	{
		boolean connection = true;
		try 
		{
			
			URL myURL = new URL(BabelTenOptions.getUrlAvailableOnlyFromInside());
			Log.d(TAG, "LoginProcedureThread: testing url: \""
					+ myURL.toString() + "\" on wifi interface");
			HttpURLConnection httpConn = (HttpURLConnection) myURL
					.openConnection();
			httpConn.setRequestMethod("HEAD");
			httpConn.setConnectTimeout(30000);
			httpConn.setReadTimeout(30000);
			httpConn.setInstanceFollowRedirects(false);
			Log.d(TAG, "LoginProcedureThread: chiamata a: httpConn.connect()");
			httpConn.connect();
			int code = httpConn.getResponseCode();

			if (code < 200 || code >= 300) 
			{
				connection = false;
				Log.e(TAG, "LoginProcedureThread: testUrl: "
						+ myURL.toString() + "\n response code: " + code);

				httpConn.disconnect();
			}
		} 
		catch (MalformedURLException e) 
		{
			connection = false;
			Log.e(TAG, "LoginProcedureThread: MalformedURLException: "
					+ e.getMessage());
		} 
		catch (IOException e) 
		{
			connection = false;
			Log.e("dradalor-login", "LoginProcedureThread: testUrlAvaiable: IOException: " + e.getMessage());
		} 
		catch (Exception e) 
		{
			connection = false;
			Log.e(TAG, "LoginProcedureThread: Eccezione Exception: " + e.getMessage());
		}
		return connection;
	}

	/**
	 * techincal procedure to login.
	 *
	 * @param loginUrl
	 * @return boolean
	 */
	private boolean gatewayAuthentication(String loginUrl) 
	{
		boolean authSuccess = false;
		URL reqUrl;
		String hostStr = null;

		Log.d(TAG, "gateway login url: " + loginUrl);

		// apertura della connessione con il portale wi-fi di Dradalor
		// per l'invio della richiesta di login
		try {
			// A malformed URL, such as an empty RedirectURL, throws here and ends in the catch
			// with false.
			reqUrl = new URL(loginUrl);

			// read line, parse line, read line, redirect, ecc.
			for (int i = 0; i < 4; i++) 
			{

				HttpURLConnection httpConn = (HttpURLConnection) reqUrl.openConnection();
				httpConn.setInstanceFollowRedirects(false);
				httpConn.setRequestMethod("GET");
				httpConn.setConnectTimeout(30000);
				httpConn.setReadTimeout(30000);
				httpConn.connect();

				int httpResCode = httpConn.getResponseCode();

				if (httpResCode == 200)
				{

					StringBuffer httpSb = getStringBuffer(httpConn.getInputStream());

					httpConn.disconnect();
					Log.d(TAG, "gateway stringBuffer ricevuto: " + httpSb);

					// ResponseCode and Delay are read as plain text between their tags, not with
					// an XML parser.
					String strResponseCode = getTagText("ResponseCode", httpSb);

					String strDelay = getTagText("Delay", httpSb);

					Log.d(TAG, "gateway strResponseCode: " + strResponseCode);

					if (strResponseCode == null) 
					{
						authSuccess = false;
					} 
					else 
					{
						if (strResponseCode.trim().equals("50")) 
						{
							authSuccess = true;
							return authSuccess;
						} 
						else if (strResponseCode.trim().equals("201")) 
						{
							// il gateway chiede di riprovare dopo un'attesa
							if (strDelay != null) 
							{

								try {
									// Delay is in seconds: "3" sleeps 3000 ms, and a non-numeric
									// value is silently ignored, so no sleep happens. After the
									// sleep the loop requests the same reqUrl again.
									int delayMs = Integer.parseInt(strDelay) * 1000;
									Thread.sleep(delayMs);
								} catch (Exception ex) {
								}
							} 
							else 
							{

								try {
									Thread.sleep(1000);
								} catch (Exception ex) {
								}
							}
						} 
						else 
						{
							authSuccess = false;
							return authSuccess;
						}
					}

				} 
				else if ((httpResCode >= 300) && (httpResCode < 400)) 
				{

					Log.d(TAG, "login: httpResponseCode " + httpResCode);
					// A redirect without a Location header causes an exception on the next line,
					// which ends in the catch with false.
					String location = httpConn.getHeaderField("Location");
					Log.d(TAG, "login: Location field: " + location);

					if (!location.startsWith("http")) 
					{
						// url incompleto: lo completo con l'host della richiesta corrente
						hostStr = reqUrl.getAuthority();
						reqUrl = new URL("http://" + hostStr + location);
						Log.d(TAG, "login: nuovo url: " + reqUrl.toString());
					} 
					else 
					{
						reqUrl = new URL(location);
					}

					httpConn.disconnect();
				} 
				else 
				{
					httpConn.disconnect();
					authSuccess = false;
					return authSuccess;
				}
			}

		} catch (Exception e) {
			Log.w(TAG, "Caught exception: " + e.getMessage());
			authSuccess = false;
			return authSuccess;
		}
		return authSuccess;
	}

	/**
	 * read a string buffer
	 *
	 * @param is
	 * @return StringBuffer
	 * @throws IOException
	 */
	private StringBuffer getStringBuffer(InputStream is)
			throws IOException {
		StringBuffer sbResult = new StringBuffer();
		InputStreamReader isr = null;
		try {
			isr = new InputStreamReader(is);
			char[] buf = new char[1024];
			while (true) {
				int len = isr.read(buf);
				if (len <= 0) {
					break;
				}
				sbResult.append(buf, 0, len);
			}
		} finally {
			if (isr != null) {
				isr.close();
			}
		}
		return sbResult;
	}

	/**
	 * method to get a text from string buffer.
	 * @param tagName
	 * @param sb
	 * @return String
	 */
	private String getTagText(String tagName, StringBuffer sb) {
		String result = null;

		try {
			result = sb
					.substring(sb.indexOf("<" + tagName + ">")
							+ (tagName.length() + 2), sb.indexOf("</"
							+ tagName + ">"));
		} catch (Exception ex) {
			result = null;
		}

		return result;
	}

	/**
	 * Common DNS query: get the internet address of a host
	 * @param hostname
	 * @return the first internet address associated with the hostname
	 */
	private int lookupHost(String hostname) {
		InetAddress inetAddress;
		try {

			inetAddress = InetAddress.getByName(hostname);

		} catch (UnknownHostException e) {

			return -1;
		}
		byte[] addrBytes;
		int addr;
		addrBytes = inetAddress.getAddress();
		addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16)
				| ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);
		return addr;
	}

	/**
	 * 
	 * @param addr
	 * @return internet address.
	 */
	private String intToAddr(int addr) {
		int a1 = (addr & 0xff);
		int a2 = (addr >> 8 & 0xff);
		int a3 = (addr >> 16 & 0xff);
		int a4 = (addr >> 24 & 0xff);
		return Integer.toString(a1) + '.' + Integer.toString(a2) + '.'
				+ Integer.toString(a3) + '.' + Integer.toString(a4);
	}

	/*
	 * Name:		generateMD5Checksum
	 * Parameters:		String
	 * Return:		String
	 * Exceptions:		None
	 * Description:		Method used to compute MD5 Checksum.
	 */
	private static String generateMD5Checksum(String text) 
	{
		try 
		{
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(text.getBytes(), 0, text.length());
			// BigInteger with signum 1 treats the digest as unsigned, and %032x pads with leading
			// zeros, so the result is always 32 hex digits.
			return String.format("%032x", new BigInteger(1, digest.digest()));
		}
		catch(Exception e) 
		{
			e.printStackTrace();
			return null;
		}
	}
}
