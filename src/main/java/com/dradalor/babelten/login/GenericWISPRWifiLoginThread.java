/*
 * Runs a WISPr captive-portal login for one open Wi-Fi network on a background thread and reports
 * the outcome to MainService. run makes up to three calls to loginProcedure, which checks the
 * credentials, joins the SSID through associateWiFiNetwork, and follows redirects from a probe
 * page until it finds a WISPAccessGatewayParam XML block. startWisprProcedure parses that block,
 * posts the credentials and, while the gateway reports the login as pending, polls a results URL
 * through manageLoginPollingRquest. Each step returns a LoginResultDescriptor whose reason -1
 * means success, and run passes it to manageLoginSuccess or manageLoginError, which also send a
 * login or error log. The association fields are shared with the inner broadcast receiver and are
 * guarded by this object's monitor.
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

import java.io.BufferedInputStream;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class GenericWISPRWifiLoginThread implements Runnable {
	/**
	 * Expected body of the probe page when the device already has open internet access.
	 * loginProcedure compares it against the trimmed response body of an HTTP 200 reply to decide
	 * that no portal login is needed.
	 */
	public static String CONN_CHECK_TEST_PAGE_BODY = "ProviderConnectivityTest-OK";
	public static final String LOGIN_TYPE = "GenericWISPR";
	public static final String DRADALOR_WIFI_CONNECTED_ACTION = "wifi_connected";
	public static final String DRADALOR_WIFI_CONNECTION_ERROR_ACTION = "wifi_connection_error";

	/**
	 * Both system services are fetched once in the constructor and used for the rest of the
	 * object's life.
	 */
	private ConnectivityManager cm;
	private WifiManager wm;

	private String username;
	private String password;
	private String ssid;

	/**
	 * Serves as the Android Context for registering receivers, reading package info and storing
	 * preferences, and receives the connected or disconnected state at the end of run.
	 */
	private MainService mainService;

	// ritorna TRUE se l'Intent è verso la wifi con ssid uguale a quello
	// passato nel costruttore
	private boolean correct_associated = false;

	// associato alla wifi prima che il thread si attivi ?
	private boolean old_assoc_state;

	// ritorna l'id della wifi che usa la stessa ssid
	private int netId;
	/**
	 * Highest priority among all saved networks, or -1 if there are none. A network this class
	 * adds gets this value plus one, so it outranks every existing entry.
	 */
	private int highestPriority;

	/**
	 * WISPr message type codes, compared as strings against the MessageType text parsed from the
	 * gateway XML.
	 */
	private String WISPR_MESSAGE_TYPE_INITIAL_REDIRECT = "100";
	private String WISPR_MESSAGE_TYPE_PROXY_NOTIFICATION = "110";
	private String WISPR_MESSAGE_TYPE_AUTH_NOTIFICATION = "120";
	private String WISPR_MESSAGE_TYPE_LOGOFF_NOTIFICATION = "130";
	private String WISPR_MESSAGE_TYPE_RESPONSE_TO_AUTH_POLL = "140";
	private String WISPR_MESSAGE_TYPE_RESPONSE_TO_ABORT_LOGIN = "150";

	/**
	 * WISPr response codes, also compared as strings. 50 ends the login successfully and 201
	 * starts or continues polling; every other code is treated as a failure.
	 */
	private String WISPR_MESSAGE_RESP_CODE_LOGIN_SUCCEEDED = "50";
	private String WISPR_MESSAGE_RESP_CODE_LOGIN_FAILED = "100";
	private String WISPR_MESSAGE_RESP_CODE_LOGIN_AUTH_SERVER_ERROR_TIMEOUT = "102";
	private String WISPR_MESSAGE_RESP_CODE_LOGIN_AUTH_PENDING = "201";
	private String WISPR_MESSAGE_RESP_CODE_LOGIN_GATEWAY_INTERNAL_ERROR = "255";

	/**
	 * Guarded by the monitor on this object. It keeps associateWiFiNetwork from registering a
	 * second receiver while one is still registered.
	 */
	private boolean isReceiverRegistered = false;

	/* ERRORI */
	public static final short ACCOUNT_NOT_ACTIVE = 0x203; // 515
	public static final short ILLEGAL_CREDENTIALS = 0x145A; // 5210
	public static final short EMPTY_CREDENTIALS = 0x206; // 518
	public static final short CONTACTING_WEB_SERVICE = 0x145B; // 5211
	public static final short ZERO_TIME = 0x202; // 514

	public static final short GW_AUTHENTICATION_TIMED_OUT = 0x1ff;// 511
	public static final short GW_AUTHENTICATION_FAILED = 0x200;// 512
	public static final short ACCESS_FAILURE = 0x204; // 516
	public static final short UNAUTHORIZED = 0x201; // 513
	public static final short LOCATION_DENYED = 0x205; // 517
	public static final short INTERFACE_NOT_FOUND = 0x207; // 519
	public static final short ERROR_SETTING_PROFILE = 0x208; // 520
	public static final short INTERFACE_CONNECTION_ERROR = 0x209; // 521
	public static final short NO_CONNECTION = 0x20A;// 522
	public static final short WRONG_WIFI_NETWORK = 0x20B; // 523
	public static final short WRONG_WIFI_NETWORK_NO_CONNECTION = 0x20C; // 524

	public static final short HTTP_CONNECTION_FAILED = 0x20E;// 526
	public static final short UNABLE_TO_REDIRECT = 0x20D; // 525

	public static final short LOCATION_NOT_FOUND = 0x20F; // 527
	public static final short LOCATION_CORRUPTED = 0x210; // 528

	public static final short GENERIC_OR_TIMED_OUT = 0x211; // 529

	private StringBuilder stringBuilder;

	/*
	 * costruttore
	 * 
	 * @param ssid
	 * 
	 * @param username
	 * 
	 * @param password
	 * 
	 * @param MainService context
	 */
	public GenericWISPRWifiLoginThread(String ssid, String username, String password, MainService context) {

		// The casts rely on CONNECTIVITY_SERVICE and WIFI_SERVICE returning these manager types,
		// as the Android platform specifies.
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		this.mainService = context;
		this.username = username;
		this.password = password;
		this.ssid = ssid;
	}

	/**
	 * Makes at most three attempts, sleeping 2 seconds after each failed one, including the last.
	 * It exits on the first result whose reason is -1.
	 */
	public void run() {

		try {

			int attempt = 0;
			int max_attempt = 3;
			LoginResultDescriptor loginError = null;
			while (attempt < max_attempt) {
				attempt++;
				Log.d("babelten-engine", "GenericWISPRWifiLoginThread: Login Procedure Attempt: " + attempt);
				// Each attempt starts again from the fixed probe URL, so redirects followed in one
				// attempt are not remembered by the next.
				loginError = loginProcedure("http://service.provider.example/ProviderConnectivityTest/test.html");
				if (loginError != null && loginError.getReason() == -1) {
					// Success is always reported with reason -1 and the netId left behind by the
					// last associateWiFiNetwork call.
					manageLoginSuccess((short) -1, netId);
					return;
				} else {
					Thread.sleep(2000);
				}

			}
			// loginError is non-null here because loginProcedure returns a descriptor on every
			// path, including its exception handler.
			Log.e("babelten-engine", "GenericWISPRWifiLoginThread: login procedure error: " + loginError);

			// errore nel login
			// chiudo la connessione con la wifi
			if (!old_assoc_state && netId > -1) {
				wm.disableNetwork(netId);
				wm.disconnect();
			}

			manageLoginError((short) loginError.getReason(), loginError.getCode(), loginError.getMsg());
		} catch (Exception ex) {
			Log.e("babelten-engine", "GenericWISPRWifiLoginThread: login procedure exception ! " + ex.getLocalizedMessage());
		}

	}

	/**
	 * Returns success as soon as the probe page shows open access. Otherwise it walks up to one
	 * HTTP response per distinct URL, looking for WISPr XML in each body. When none is found it
	 * follows a 302 Location header, or else a META refresh URL. When XML is found it hands over
	 * to startWisprProcedure, which for a proxy notification can call back into this method with a
	 * new URL.
	 */
	private LoginResultDescriptor loginProcedure(String targetUrl) {

		try {

			Log.d("babelten-engine", "GenericWISPRWifiLoginThread: networkPreference: " + cm.getNetworkPreference());
			Log.d("babelten-engine", "GenericWISPRWifiLoginThread: SSID: " + this.ssid);

			/* Verifico le Credenziali dell'utente */
			if (!verifyUserCredential()) {
				return new LoginResultDescriptor(ILLEGAL_CREDENTIALS, ILLEGAL_CREDENTIALS, "ILLEGAL_CREDENTIALS");
			}

			// Associazione alla rete Wi-Fi
			associateWiFiNetwork();
			if (correct_associated) {
				Log.d("babelten-engine", "GenericWISPRWifiLoginThread: rete associata\n");

				Log.d("babelten-engine", "GenericWISPRWifiLoginThread: network preference: " + cm.getNetworkPreference());

				boolean wisprCodeFound = false;
				boolean errorOccurred = false;

				String wisprXMLString = null;
				String currUrl = targetUrl;
				// Stops redirect loops. For example, if A redirects to B and B redirects back to
				// A, the second visit to A ends the search with an error instead of looping
				// forever.
				List<String> visitedUrls = new ArrayList<String>();

				while (!wisprCodeFound && !errorOccurred) {
					Log.d("babelten-engine", "GenericWISPRWifiLoginThread: Serching for WISPR Tag ...");

					if (visitedUrls.contains(currUrl)) {
						Log.e("babelten-engine", "GenericWISPRWifiLoginThread: Target URL already visited !");
						errorOccurred = true;
						continue;
					}
					visitedUrls.add(currUrl);

					Log.d("babelten-engine", "GenericWISPRWifiLoginThread: Target URL: " + currUrl);
					// A null result covers any exception in the request, including a malformed or
					// relative URL and HTTP status codes of 400 or above, for which
					// HttpURLConnection.getInputStream throws.
					HTTPResponse httpResponse = remoteHTTPRequest(currUrl, "Trustive");

					if (httpResponse == null) {
						Log.e("babelten-engine", "GenericWISPRWifiLoginThread: Procedure Error !");
						errorOccurred = true;
						continue;
					}

					Log.d("babelten-engine", "GenericWISPRWifiLoginThread: Recieved Code: " + httpResponse.getResponsecode());

					if (httpResponse.getResponsecode() == 200 && httpResponse.getBody().trim().equals(CONN_CHECK_TEST_PAGE_BODY)) {
						Log.d("babelten-engine", "GenericWISPRWifiLoginThread: ALREADY LOGGED IN !");
						return new LoginResultDescriptor(-1, -1, "GenericWISPRWifiLoginThread: LOGIN SUCCESS !");
					}

					// searchWISPRXML returns null when the body has no complete
					// WISPAccessGatewayParam block. manageSpecialCharacters passes null through,
					// so the length check below covers both cases.
					String wisprXML = searchWISPRXML(httpResponse.getBody());

					/* mi adeguo agli standard XML */
					wisprXML = manageSpecialCharacters(wisprXML);

					if (wisprXML != null && wisprXML.length() > 0) {
						Log.d("babelten-engine", "GenericWISPRWifiLoginThread: WISPR Code FOUND !");
						wisprCodeFound = true;
						wisprXMLString = wisprXML;
						continue;
					} else {
						Log.w("babelten-engine", "GenericWISPRWifiLoginThread: WISPR Code NOT FOUND !");
					}

					// The XML check runs first, so a 302 whose body already carries WISPr XML is
					// not followed.
					if (httpResponse.getResponsecode() == 302) {
						Log.d("babelten-engine", "GenericWISPRWifiLoginThread: HTTP 302 FOUND Location: " + httpResponse.getHttpLocation());

						if (httpResponse.getHttpLocation() != null && httpResponse.getHttpLocation().length() > 0) {
							Log.d("babelten-engine", "GenericWISPRWifiLoginThread: 302 FOUND! Changing target URL");
							// The Location value is used exactly as sent. A relative value makes
							// new URL throw in remoteHTTPRequest, which then returns null and ends
							// the loop on the next pass.
							currUrl = httpResponse.getHttpLocation();
						} else {
							Log.e("babelten-engine", "GenericWISPRWifiLoginThread: HTTP 302 FOUND Location NULL !");
							errorOccurred = true;
						}

					} else {
						Log.w("babelten-engine", "GenericWISPRWifiLoginThread: HTTP 302 NOT FOUND!");
						// cerco un URL di redirect nei Meta Tag
						String foundMetaURL = findMetaRedirectURL(httpResponse.getBody());
						if (foundMetaURL != null && foundMetaURL.length() > 0) {
							Log.d("babelten-engine", "GenericWISPRWifiLoginThread: META URL FOUND! Changing target URL");
							currUrl = foundMetaURL;
						} else {
							Log.e("babelten-engine", "GenericWISPRWifiLoginThread: META URL NOT FOUND !");
							errorOccurred = true;
						}
					}

				} // while

				// The loop can only exit with exactly one of the two flags set, so this check
				// separates the found case from every error case.
				if (wisprCodeFound && !errorOccurred && wisprXMLString != null && wisprXMLString.length() > 0) {
					Log.d("babelten-engine", "GenericWISPRWifiLoginThread: Final WISPR Tag Found ! (" + wisprXMLString.length() + ")");
					return startWisprProcedure(wisprXMLString);
				} else {
					return new LoginResultDescriptor(GENERIC_OR_TIMED_OUT, GENERIC_OR_TIMED_OUT, "GENERIC_OR_TIMED_OUT");
				}

			} else {
				Log.e("babelten-engine", "GenericWISPRWifiLoginThread: login fallito, impossibile associare rete wifi. Ssid: " + ssid);
				Log.d("babelten-engine", "GenericWISPRWifiLoginThread: associazione fallita\n");

				return new LoginResultDescriptor(INTERFACE_CONNECTION_ERROR, INTERFACE_CONNECTION_ERROR, "INTERFACE_CONNECTION_ERROR");
			}
		} catch (Exception e) {
			Log.e("babelten-engine", "Login: caught exception (" + e.getMessage() + "), exit.");
			return new LoginResultDescriptor(GENERIC_OR_TIMED_OUT, GENERIC_OR_TIMED_OUT, "GENERIC_OR_TIMED_OUT");
		}

	}

	/**
	 * Dispatches on the WISPr message type. Type 100 (initial redirect) leads to a credential POST
	 * and then to the authentication reply. Type 110 (proxy notification) restarts loginProcedure
	 * at NextURL. Any other type, and any exception, gives GENERIC_OR_TIMED_OUT.
	 */
	private LoginResultDescriptor startWisprProcedure(String wisprXMLString) {

		LoginResultDescriptor loginResultDescriptor = null;

		try {

			Log.d("babelten-engine", "GenericWISPRWifiLoginThread: startWisprProcedure()");

			// Null or empty XML gives HTTP_CONNECTION_FAILED before any parsing takes place.
			if (wisprXMLString == null || wisprXMLString.length() == 0) {
				Log.d("babelten-engine", "GenericWISPRWifiLoginThread: WISPR Code FOUND !");
				return new LoginResultDescriptor(HTTP_CONNECTION_FAILED, HTTP_CONNECTION_FAILED, "GenericWISPRWifiLoginThread: WISPR Code FOUND !");
			}

			/* Using SAX parser */

			String wisprXML = wisprXMLString;
			WISPrInfoHandler infoHandler = new WISPrInfoHandler();

			// Parsing del messaggio XML di risposta
			Xml.parse(wisprXML, infoHandler);

			String wisprMessageType = infoHandler.getMessageType();
			Log.d("babelten-engine", "GenericWISPRWifiLoginThread: WISPR Type: " + wisprMessageType);

			/* Caso 1-MessageType= 100 - Initial Redirect Message */
			if (wisprMessageType.equals(WISPR_MESSAGE_TYPE_INITIAL_REDIRECT)) {
				Log.d("babelten-engine", "GenericWISPRWifiLoginThread: WISPR WISPR_MESSAGE_TYPE_INITIAL_REDIRECT");

				String loginURL = infoHandler.getLoginURL();
				Log.d("babelten-engine", "GenericWISPRWifiLoginThread: WISPR Login URL: " + loginURL);

				// Richiesta remota di Login
				String remoteLoginResult = wisprRemoteLogin(loginURL);
				// A fresh handler is used so that values from the redirect message cannot carry
				// over into this reply.
				infoHandler = new WISPrInfoHandler();
				Xml.parse(remoteLoginResult, infoHandler);

				Log.d("babelten-engine", "GenericWISPRWifiLoginThread: WISPR MessageType: " + infoHandler.getMessageType());

				if (infoHandler.getMessageType().equals(WISPR_MESSAGE_TYPE_AUTH_NOTIFICATION)) {
					// Ottengo il Result Code della Login Request
					String responseCode = infoHandler.getResponseCode();
					String logoffUrl = infoHandler.getLogoffurl();
					Log.d("babelten-engine", "GenericWISPRWifiLoginThread: RESPONSE CODE= " + responseCode);

					if (responseCode.equals(WISPR_MESSAGE_RESP_CODE_LOGIN_SUCCEEDED)) {
						Log.d("babelten-engine", "GenericWISPRWifiLoginThread: WISPR_MESSAGE_RESP_CODE_LOGIN_SUCCEEDED");
						Log.d("babelten-engine", "GenericWISPRWifiLoginThread: LogOff Url: " + logoffUrl);
						// The logoff URL is kept both in BabelTenOptions and in stored
						// preferences, so a later logout can reach the gateway. This is done for
						// both success and pending replies.
						if (logoffUrl != null) {
							BabelTenOptions.setUrlGatewayLogout(logoffUrl);
							WiFiNetworkPreferencesManager.storeLastLogoutUrl(mainService, logoffUrl);
						}
						return new LoginResultDescriptor(-1, -1, "GenericWISPRWifiLoginThread: LOGIN SUCCESS !");

					} else if (responseCode.equals(WISPR_MESSAGE_RESP_CODE_LOGIN_AUTH_PENDING)) {
						Log.d("babelten-engine", "GenericWISPRWifiLoginThread: LogOff Url: " + logoffUrl);
						if (logoffUrl != null) {
							BabelTenOptions.setUrlGatewayLogout(logoffUrl);
							WiFiNetworkPreferencesManager.storeLastLogoutUrl(mainService, logoffUrl);
						}
						String loginResultUrl = infoHandler.getLoginresultsurl();
						Log.d("babelten-engine", "GenericWISPRWifiLoginThread: WISPR_MESSAGE_RESP_CODE_LOGIN_AUTH_PENDING");
						Log.d("babelten-engine", "GenericWISPRWifiLoginThread: LoginResultUrl: " + loginResultUrl);
						// Polling blocks this thread until the gateway gives a final answer or the
						// request fails.
						loginResultDescriptor = manageLoginPollingRquest(loginResultUrl);
						Log.d("babelten-engine", "GenericWISPRWifiLoginThread: WISPR Polling Result: " + loginResultDescriptor);

						if (loginResultDescriptor.getReason() == -1) {
							Log.d("babelten-engine", "GenericWISPRWifiLoginThread: WISPR Polling procedure completed ! Result: " + loginResultDescriptor);
							return loginResultDescriptor;
						} else {
							Log.d("babelten-engine", "GenericWISPRWifiLoginThread: WISPR Scheduling new polling request management !");
							// A failed poll is reported as a failure, and run then starts a
							// complete new attempt from the probe URL.
							return new LoginResultDescriptor(HTTP_CONNECTION_FAILED, HTTP_CONNECTION_FAILED, "GenericWISPRWifiLoginThread: WISPR Scheduling new polling request management!");
						}

					} else {
						Log.d("babelten-engine", "GenericWISPRWifiLoginThread: LOGIN ERROR (" + responseCode + ")");
						return new LoginResultDescriptor(HTTP_CONNECTION_FAILED, HTTP_CONNECTION_FAILED, "GenericWISPRWifiLoginThread: LOGIN ERROR (" + responseCode + ")");
					}

				} else {
					Log.d("babelten-engine", "GenericWISPRWifiLoginThread: LOGIN ERROR ! WISPR_MESSAGE_TYPE_INITIAL_REDIRECT");
					return new LoginResultDescriptor(HTTP_CONNECTION_FAILED, HTTP_CONNECTION_FAILED, "GenericWISPRWifiLoginThread: LOGIN ERROR ! WISPR_MESSAGE_TYPE_INITIAL_REDIRECT");
				}
			}
			/* Caso 2- MessageType 110: Proxy Notification Message */
			else if (infoHandler.getMessageType().equals(WISPR_MESSAGE_TYPE_PROXY_NOTIFICATION)) {
				Log.d("babelten-engine", "GenericWISPRWifiLoginThread: WISPR_MESSAGE_TYPE_PROXY_NOTIFICATION");
				if (infoHandler.getNexturl() != null && infoHandler.getNexturl().length() > 0) {
					Log.d("babelten-engine", "GenericWISPRWifiLoginThread: NextUrl: " + infoHandler.getNexturl());
					// Recursion starts the whole procedure over, including credential checks and
					// association, with NextURL as the first URL. The new call has its own visited
					// list.
					return loginProcedure(infoHandler.getNexturl());
				} else {
					Log.e("babelten-engine", "GenericWISPRWifiLoginThread: NextUrl NULL or EMPTY");
					return new LoginResultDescriptor(HTTP_CONNECTION_FAILED, HTTP_CONNECTION_FAILED, "GenericWISPRWifiLoginThread: NextUrl NULL or EMPTY");
				}
			} else {
				return new LoginResultDescriptor(GENERIC_OR_TIMED_OUT, GENERIC_OR_TIMED_OUT, "GenericWISPRWifiLoginThread: WISPR GENERIC Error");
			}

		} catch (Exception e) {
			Log.e("babelten-engine", "GenericWISPRWifiLoginThread: caught exception (" + e.getMessage() + "), exit.");
			return new LoginResultDescriptor(GENERIC_OR_TIMED_OUT, GENERIC_OR_TIMED_OUT, "GenericWISPRWifiLoginThread: caught exception (" + e.getMessage() + "), exit.");
		}

	}

	/**
	 * Fetches the login results URL and expects a type 140 reply. Code 50 returns success and
	 * stores the logoff URL. Code 201 sleeps for the gateway's Delay and calls itself again with
	 * the same URL, with no limit on the number of rounds. Every other outcome, and any exception,
	 * gives HTTP_CONNECTION_FAILED.
	 */
	private LoginResultDescriptor manageLoginPollingRquest(String loginResultUrl) {

		try {

			LoginResultDescriptor loginResultDescriptor = null;
			RESTRequest loginResultReq = new RESTRequest(loginResultUrl);
			loginResultReq.setUserAgent("Trustive");
			RESTResponse loginResultResponse = RESTRequestExecutor.completeExecute(loginResultReq);
			// Risposta assente o vuota
			if (loginResultResponse == null || loginResultResponse.getBody() == null || loginResultResponse.getBody().length() <= 0) {
				Log.e("babelten-engine", "GenericWISPRWifiLoginThread: Login Result Body ERROR !");
				return new LoginResultDescriptor(HTTP_CONNECTION_FAILED, HTTP_CONNECTION_FAILED, "GenericWISPRWifiLoginThread: Login Result Body ERROR !");
			}

			/* mi adeguo agli standard XML */

			String loginResultBodyString = searchWISPRXML(loginResultResponse.getBody());

			loginResultBodyString = manageSpecialCharacters(loginResultBodyString);

			WISPrInfoHandler localInfoHandler = new WISPrInfoHandler();

			// Parsing del messaggio XML di risposta
			Xml.parse(loginResultBodyString, localInfoHandler);

			String secondWisprMessageType = localInfoHandler.getMessageType();
			String secondResponseCode = localInfoHandler.getResponseCode();

			Log.d("babelten-engine", "GenericWISPRWifiLoginThread: secondWisprMessageType: " + secondWisprMessageType);
			Log.d("babelten-engine", "GenericWISPRWifiLoginThread: secondResponseCode: " + secondResponseCode);

			if (secondWisprMessageType.equals(WISPR_MESSAGE_TYPE_RESPONSE_TO_AUTH_POLL)) {
				Log.d("babelten-engine", "GenericWISPRWifiLoginThread: WISPR_MESSAGE_TYPE_RESPONSE_TO_AUTH_POLL");
				Log.d("babelten-engine", "GenericWISPRWifiLoginThread: Resp Code: " + secondResponseCode);
				if (secondResponseCode.equals(WISPR_MESSAGE_RESP_CODE_LOGIN_SUCCEEDED)) {

					String logoffUrl = localInfoHandler.getLogoffurl();
					Log.d("babelten-engine", "GenericWISPRWifiLoginThread: LogOff Url: " + logoffUrl);
					if (logoffUrl != null) {
						BabelTenOptions.setUrlGatewayLogout(logoffUrl);
						WiFiNetworkPreferencesManager.storeLastLogoutUrl(mainService, logoffUrl);
					}

					Log.d("babelten-engine", "GenericWISPRWifiLoginThread: WISPR_MESSAGE_RESP_CODE_LOGIN_SUCCEEDED");
					loginResultDescriptor = new LoginResultDescriptor(-1, -1, "GenericWISPRWifiLoginThread: LOGIN SUCCESS !");
					return loginResultDescriptor;
				} else if (secondResponseCode.equals(WISPR_MESSAGE_RESP_CODE_LOGIN_AUTH_PENDING)) {

					String delayInSeconds = localInfoHandler.getDelay();
					Log.d("babelten-engine", "GenericWISPRWifiLoginThread: LOGIN STILL PENDING DELAY: " + delayInSeconds + " sec");

					// Delay is given in seconds. For example, "5" becomes 5000 ms. A missing or
					// non-numeric Delay throws and ends in HTTP_CONNECTION_FAILED.
					Thread.sleep(Long.parseLong(delayInSeconds) * 1000L);

					return manageLoginPollingRquest(loginResultUrl);

				} else {
					Log.d("babelten-engine", "GenericWISPRWifiLoginThread: LOGIN ERROR (" + secondResponseCode + ")");
					return new LoginResultDescriptor(HTTP_CONNECTION_FAILED, HTTP_CONNECTION_FAILED, "GenericWISPRWifiLoginThread: LOGIN ERROR (" + secondResponseCode + ")");
				}

			} else {
				// Secondo Caso fallisce: messaggio diverso da Response To
				// Auth Poll
				Log.e("babelten-engine", "GenericWISPRWifiLoginThread: WISPR_MESSAGE_TYPE_RESPONSE_TO_AUTH_POLL NOT FOUND !");
				loginResultDescriptor = new LoginResultDescriptor(HTTP_CONNECTION_FAILED, HTTP_CONNECTION_FAILED, "GenericWISPRWifiLoginThread: WISPR_MESSAGE_TYPE_RESPONSE_TO_AUTH_POLL NOT FOUND !");
				return loginResultDescriptor;
			}

		} catch (Exception e) {
			Log.e("babelten-engine", "GenericWISPRWifiLoginThread: manageLoginPollingRquest Exception: " + e.getLocalizedMessage());
			return new LoginResultDescriptor(HTTP_CONNECTION_FAILED, HTTP_CONNECTION_FAILED, "GenericWISPRWifiLoginThread: manageLoginPollingRquest Exception: " + e.getLocalizedMessage());
		}

	}

	private String findMetaRedirectURL(String rawString) {

		String outString = null;

		String urlString = "URL=";
		/* Normalize Meta Tags */
		if (rawString.contains("<meta")) {
			rawString = rawString.replace("<meta", "<META");
		}

		/* search for Meta Redirection URL */
		if (rawString.contains("<META")) {
			int metaIndex = rawString.indexOf("<META");
			int urlInitIndex = rawString.indexOf(urlString, metaIndex);
			if (urlInitIndex != -1) {
				int urlEndIndex = rawString.indexOf("\"", urlInitIndex + urlString.length());
				if (urlInitIndex != -1 && urlEndIndex != -1) {
					outString = rawString.substring(urlInitIndex + urlString.length(), urlEndIndex);
				}
			}

		}

		return outString;
	}

	/**
	 * Sends a single GET without following redirects, so loginProcedure can read 3xx status codes
	 * and Location headers itself. Returns the body, the status code and the Location header, or
	 * null on any exception.
	 */
	private HTTPResponse remoteHTTPRequest(String targetUrl, String userAgent) {

		HttpURLConnection urlConn = null;
		try {

			URL url = new URL(targetUrl);
			urlConn = (HttpURLConnection) url.openConnection();
			// The static setter turns off automatic redirects for every HttpURLConnection created
			// later in the process, not only this one.
			HttpURLConnection.setFollowRedirects(false);
			urlConn.setInstanceFollowRedirects(false);
			urlConn.setAllowUserInteraction(false);
			// Only a connect timeout of 20 seconds is set. No read timeout is set here.
			urlConn.setConnectTimeout(20000);
			urlConn.setRequestProperty("User-Agent", userAgent);
			urlConn.connect();
			InputStream is = urlConn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			// Starts with a capacity of 50 bytes and grows as 512-byte chunks are appended. The
			// bytes are decoded with the platform default charset.
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			byte[] buffer = new byte[512];
			while ((current = bis.read(buffer)) != -1) {
				baf.append(buffer, 0, current);
			}
			String body = new String(baf.toByteArray());
			is.close();
			return new HTTPResponse(body, urlConn.getResponseCode(), urlConn.getHeaderField("Location"));
		} catch (Exception e) {
			Log.e("babelten-engine", "GenericWISPRWifiLoginThread: remoteHTTPRequest Exception:" + e.getLocalizedMessage());
			if (urlConn != null) {
				// The connection is disconnected only on failure. On success only the input stream
				// is closed.
				urlConn.disconnect();
			}
		}
		return null;
	}

	/*
	 * Verifica le credenziali username e Password
	 * 
	 * @return true se corrette, false altrimenti
	 */
	private boolean verifyUserCredential() {

		boolean lengthCorrected = true;

		if (username.length() != 0 && password.length() != 0) {
			if (username.length() > 100 || password.length() > 100) {
				lengthCorrected = false;
				Log.d("babelten-engine", "GenericWISPRWifiLoginThread: Error Credential Length");
			}
		} else {
			lengthCorrected = false;
			Log.d("babelten-engine", "GenericWISPRWifiLoginThread: Empty credentials, exit.");
		}

		return lengthCorrected;
	}

	/*
	 * Effettua la richiesta di Login: restituisce il body del WebService utilizzato
	 * 
	 * @param targetUrl
	 * 
	 * @return bodyString del WebService, viene ritornato NULL in caso di errore
	 */
	private String wisprRemoteLogin(String targetUrl) {

		String remoteLoginResult = null;
		try {

			RESTRequest restRequest = new RESTRequest(targetUrl);
			restRequest.isMethodPOST(true);

			restRequest.addParameter("UserName", username);
			restRequest.addParameter("Password", password);

			restRequest.setReadTimeout(60000);
			restRequest.setConnectionTimeout(60000);

			Log.d("babelten-engine", "GenericWISPRWifiLoginThread: wisprRemoteLogin username: " + username);
			RESTResponse restResponse = RESTRequestExecutor.completeExecute(restRequest);

			String wisprXML = searchWISPRXML(restResponse.getBody());

			/* mi adeguo agli standard XML */
			wisprXML = manageSpecialCharacters(wisprXML);

			remoteLoginResult = wisprXML;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return remoteLoginResult;
	}

	/**
	 * Turns every "&" that does not start a named, decimal or hex entity into "&amp;", so the SAX
	 * parser accepts it. For example, "a=1&b=2" becomes "a=1&amp;b=2", while "&lt;" and "&#38;"
	 * stay as they are. Null input returns null.
	 */
	private String manageSpecialCharacters(String rawString) {

		if (rawString != null && rawString.contains("&")) {
			rawString = rawString.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
		}
		return rawString;
	}

	/**
	 * Returns the text from the first WISPAccessGatewayParam opening tag through its closing tag,
	 * or null. The substring starts at the ">" that ends the opening tag, so attributes are
	 * dropped. For example, <WISPAccessGatewayParam xmlns="x"><Redirect/></WISPAccessGatewayParam>
	 * becomes <WISPAccessGatewayParam><Redirect/></WISPAccessGatewayParam>. A null body throws and
	 * is caught here, which also returns null.
	 */
	private String searchWISPRXML(String mainBody) {

		String wisprXML = null;

		try {
			String initXMLTag = "<WISPAccessGatewayParam";
			String endXMLTag = "</WISPAccessGatewayParam>";

			int initXMLTagIndex = mainBody.indexOf(initXMLTag);
			if (initXMLTagIndex != -1) {
				// fine del tag di apertura
				int wisprEndIndex = mainBody.indexOf(">", initXMLTagIndex);
				int endXMLTagIndex = mainBody.indexOf(endXMLTag, wisprEndIndex);
				if (endXMLTagIndex != -1) {
					wisprXML = mainBody.substring(wisprEndIndex, endXMLTagIndex + endXMLTag.length());
					wisprXML = initXMLTag + wisprXML;
				}
			}
		} catch (Exception e) {
			Log.e("babelten-engine", "GenericWISPRWifiLoginThread: searchWISPRXML exception: " + e.getLocalizedMessage());
		}

		return wisprXML;
	}

	/*
	 * Effettua l'associazione alla rete Wi-Fi
	 */
	private void associateWiFiNetwork() {

		try {
			List<WifiConfiguration> wcl; // lista di tutte le reti conosciute
			NewWifiStateBroadcastReceiver nwsBr;

			netId = -1; // invalid value: ssid not in my known-networks list
			highestPriority = -1;
			old_assoc_state = false;

			WifiInfo wi = wm.getConnectionInfo();

			// A connection counts as up only when the SSID, with quotes removed, matches and the
			// IP is non-zero. A match without an IP address is not enough.
			if (wi != null && wi.getSSID() != null && wi.getSSID().length() > 0 && wi.getSSID().replace("\"", "").equals(ssid) && wi.getIpAddress() != 0) {
				// è già associato alla wifi
				correct_associated = true;
				old_assoc_state = true; // utilizzare questo flag per vedere se
										// bisogna disconnettersi alla fine
				Log.d("babelten-engine", "Network Already Associated !");
			} else {
				wcl = wm.getConfiguredNetworks(); // lista di tutte le reti
													// conosciute

				// trovo netId della wifi con quella ssid e mi salvo la max
				// priority (per assegnare quella)
				for (WifiConfiguration wc : wcl) {
					// Saved SSIDs are stored in quotes. Only configurations whose key management
					// includes NONE are selected. If several qualify, the last one in the list
					// wins.
					if (wc.SSID != null && wc.SSID.equals("\"" + this.ssid + "\"")) {
						// e' stata trovata la wifi con la ssid cercata
						if (!wc.allowedKeyManagement.isEmpty() && wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
							netId = wc.networkId;
							Log.d("babelten-engine", "WifiConfiguration.KeyMgmt.NONE, netId: " + netId);
						}
					}
					// mi salvo la wc con priorità maggiore
					if (wc.priority > highestPriority)
						highestPriority = wc.priority;
				}

				// registro il broadcastreceiver prima di riconnmettermi alla
				// wifi
				nwsBr = new NewWifiStateBroadcastReceiver();
				nwsBr.intentCount = 0;

				// Holding this monitor keeps the receiver's synchronized onReceive from running
				// until wait releases it, so a notify cannot be lost between the check and the
				// wait.
				synchronized (this) {
					try {
						if (!isReceiverRegistered) {
							mainService.registerReceiver(nwsBr, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
							isReceiverRegistered = true;
						}
					} catch (Exception e) {
						Log.e("babelten-engine", "GenericWISPRWifiLoginThread ---> " + e.getLocalizedMessage());
					}

					// ricollego alla wifi, invalidando tutte le altre
					// usate prima

					// se la rete è nelle mie reti conosciute
					if (netId > -1) {
						// abilito la rete conosciuta e mi riconnetto a quella
						boolean res = wm.enableNetwork(netId, true);
						Log.d("babelten-engine", "GenericWISPRWifiLoginThread: netId > -1: netId = " + netId);
						Log.d("babelten-engine", "GenericWISPRWifiLoginThread: enableNetwork result: " + res);
					} else {
						// rete non trovata tra quelle conosciute: la aggiungo
						WifiConfiguration wc = new WifiConfiguration();
						wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
						wc.SSID = "\"" + ssid + "\"";
						// For example, if saved priorities are 3 and 7, the new entry gets 8.
						wc.priority = highestPriority + 1; // imposto maxPriority
															// della wifi
						netId = wm.addNetwork(wc);
						// 2° parametro: disabilito tutte le altre reti
						Log.d("babelten-engine", "GenericWISPRWifiLoginThread: enableNetwork: " + wm.enableNetwork(netId, true));
					}

					// controllo se la connessione alla rete avviene correttamente
					WifiInfo wi1 = wm.getConnectionInfo();
					if (wi1 != null && wi1.getSSID() != null && wi1.getSSID().length() > 0 && wi1.getSSID().replace("\"", "").equals(ssid) && wi1.getIpAddress() != 0) {
						correct_associated = true;
						Log.d("babelten-engine", "GenericWISPRWifiLoginThread: correct_associated = true\n");
						nwsBr.registered = false;
						// liberare il broadcastreceiver a seconda del caso
						try {
							mainService.unregisterReceiver(nwsBr);
						} catch (Exception e) {
							Log.e("babelten-engine", e.getLocalizedMessage());
						}
						isReceiverRegistered = false;
					} else {
						wm.reconnect();
						Log.d("babelten-engine", "GenericWISPRWifiLoginThread: reconnect\n");
						try {
							// in attesa di correct_associated
							this.wait(20000);
							try {
								// The receiver is unregistered on every path after the wait,
								// whether it succeeded or timed out, so the next attempt registers
								// a fresh one.
								mainService.unregisterReceiver(nwsBr);
							} catch (Exception e) {
								Log.e("babelten-engine", e.getLocalizedMessage());
							}
							isReceiverRegistered = false;
							Log.d("babelten-engine", "GenericWISPRWifiLoginThread: risvegliato dopo attesa associazione\n");
							Log.d("babelten-engine", "GenericWISPRWifiLoginThread: risvegliato dopo attesa associazione\n");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs a connection error for the current SSID and BSSID when both are known. It then marks
	 * the Wi-Fi state as disconnected with the reason and sends the remote error log with an empty
	 * body.
	 */
	private void manageLoginError(short errorReason, int code, String msg) {

		Log.d("babelten-engine", "DradalorWISPRWifiLoginThread(" + this.ssid + ") ---> Login Failure !");

		if (this.wm != null) {
			WifiInfo wifiInfo = this.wm.getConnectionInfo();

			if (wifiInfo != null && wifiInfo.getSSID() != null && wifiInfo.getSSID().length() > 0 && wifiInfo.getBSSID() != null) {
				mainService.addWiFiConnectionErrorLog(wifiInfo.getSSID().replace("\"", ""), wifiInfo.getBSSID());
			}
		}

		mainService.setStateWifiDisconnected(errorReason);

		sendDradalorWiFiErrorLog(code, msg, "");

	}

	/**
	 * Sends an error report through MessageDispatcher, but only while Wi-Fi is enabled and
	 * connection info exists. The version falls back to "2.0" if the package lookup fails. BSSID
	 * and RSSI come from MainService.selectedSsid, or are "" and -1000.0 when none is selected.
	 */
	private void sendDradalorWiFiErrorLog(int code, String msg, String body) {

		Log.d("babelten-engine", "ProviderWiFiErrorLog ---> Preparing Error Log ..");

		String versionNum = "2.0";
		try {
			versionNum = mainService.getPackageManager().getPackageInfo(this.mainService.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.e("babelten-engine", "Error Getting Version Number: " + e.getLocalizedMessage());
		}

		if (wm != null && wm.isWifiEnabled() && wm.getConnectionInfo() != null) {

			WifiInfo netInfo = wm.getConnectionInfo();
			String ssid = this.ssid;
			String bssid = "";
			String macAddress = netInfo.getMacAddress();
			double rssi = -1000.0;
			if (MainService.selectedSsid != null) {
				bssid = MainService.selectedSsid.getBssid();
				rssi = MainService.selectedSsid.getRssi();
			}
			String appName = mainService.getString(R.string.app_name_bb10) + "-" + versionNum;

			MessageDispatcher.sendWiFiErrorLog(mainService, appName, versionNum, ssid, bssid, macAddress, code, msg, body, rssi);
		} else {
			Log.e("babelten-engine", "ProviderWiFiErrorLog ---> Error creating Error Log !");
		}
	}

	/**
	 * Clears the stored connection-error logs for the current SSID and BSSID. It then reports the
	 * connected state with the reason and netId and sends the login log on this same thread.
	 */
	private void manageLoginSuccess(short connection_reason, int netId) {

		Log.d("babelten-engine", "DradalorWISPRWifiLoginThread(" + this.ssid + ") ---> Login Success !");
		if (this.wm != null) {
			WifiInfo wifiInfo = this.wm.getConnectionInfo();

			if (wifiInfo != null && wifiInfo.getSSID() != null && wifiInfo.getBSSID() != null) {
				mainService.deleteWiFiConnectionLogs4SSID(wifiInfo.getSSID().replace("\"", ""), wifiInfo.getBSSID());
			}
		}

		mainService.setStateWifiConnected(connection_reason, netId);

		sendDradalorLoginLog();

	}

	/**
	 * Builds a LOGIN log with a header (app name and version, location, timestamp) and a payload
	 * (Wi-Fi type, SSID, BSSID, MAC), then POSTs it as JSON. A failed first send is retried once,
	 * 10 seconds later. A failed package-version lookup skips the whole log.
	 */
	private void sendDradalorLoginLog() {

		Log.d("babelten-engine", "ProviderLoginLog ---> Preparing Login Log ..");

		try {
			String versionNum = this.mainService.getPackageManager().getPackageInfo(this.mainService.getPackageName(), 0).versionName;

			// Aspetto 5 secondi prima di leggere il WifiInfo
			Thread.sleep(5000);

			if (wm != null && wm.isWifiEnabled() && wm.getConnectionInfo() != null) {

				WifiInfo netInfo = wm.getConnectionInfo();

				String ssid = "NA";

				if (netInfo != null && netInfo.getSSID() != null) {
					ssid = netInfo.getSSID().replace("\"", "");
				}

				String macAddress = netInfo.getMacAddress();
				String bssid = netInfo.getBSSID();

				String wifi_type = "Provider-Roaming";
				String version = "1.0";
				String appName = this.mainService.getString(R.string.app_name_bb10) + "-" + versionNum;
				String logType = "LOGIN";
				long timestamp = System.currentTimeMillis();

				double lat = 0.0;
				double lon = 0.0;
				double speed = 0.0;

				// Latitude and longitude stay 0.0 when no location is known. Speed is always sent
				// as 0.0.
				if (MainService.updatedLocation != null) {
					lat = MainService.updatedLocation.getLatitude();
					lon = MainService.updatedLocation.getLongitude();
				}

				// Cerco info sul tipo di Wifi
				RoamingNetworksDataSource roamingNetworksDataSource = new RoamingNetworksDataSource(mainService);
				roamingNetworksDataSource.open();
				RoamingPartnerSSIDDescriptor rnDescr = roamingNetworksDataSource.getRoamingNetworkDescriptorBySSID(this.ssid);
				if (rnDescr != null) {
					// For example, a roaming descriptor of type X gives "Provider-Roaming/X".
					// Without a descriptor the value stays "Provider-Roaming".
					wifi_type += ("/" + rnDescr.getType());
				}
				roamingNetworksDataSource.close();

				LogHeader logHeader = new LogHeader(appName, version, lat, lon, speed, timestamp, logType);
				LoginLogPayload loginLogPayload = new LoginLogPayload(wifi_type, ssid, bssid, macAddress);
				// The checksum is the MD5 of LogDescriptor.checksumCode, "#" and the header
				// timestamp, so the receiving server can recompute it from the same timestamp.
				LogDescriptor logDescriptor = new LogDescriptor(logHeader, loginLogPayload, generateMD5Checksum(LogDescriptor.checksumCode + "#" + logHeader.getTimestamp()));

				Gson gson = new Gson();
				boolean error = false;

				try {
					Log.d("babelten-engine", "ProviderLoginLog ---> Sending Log : " + gson.toJson(logDescriptor));
					RESTRequest request = new RESTRequest("https://hub.provider.example/babelten/v1/api/babelten.php");
					request.isMethodPOST(true);
					// The whole JSON document is sent as one parameter with an empty name.
					request.addParameter("", gson.toJson(logDescriptor));
					RESTResponse result = RESTRequestExecutor.completeExecute(request);
					Log.d("babelten-engine", "ProviderLoginLog ---> Log Respose: " + result.getBody());
				} catch (Exception e) {
					// Any exception sets this flag, including one from reading the body of a null
					// response, and that triggers the single retry below.
					error = true;
					Log.e("babelten-engine", "ProviderLoginLog ---> Error Sending Login Log (First Attempt): " + e.getLocalizedMessage());
				}

				if (error) {
					Log.d("babelten-engine", "ProviderLoginLog ---> Sleep Before Sending Log ...");
					try {
						Thread.sleep(10000);

						Log.d("babelten-engine", "ProviderLoginLog ---> Sending Log : " + gson.toJson(logDescriptor));
						RESTRequest request = new RESTRequest("https://hub.provider.example/babelten/v1/api/babelten.php");
						request.isMethodPOST(true);
						request.addParameter("", gson.toJson(logDescriptor));
						RESTResponse result = RESTRequestExecutor.completeExecute(request);
						Log.d("babelten-engine", "ProviderLoginLog ---> Log Respose: " + result.getBody());

					} catch (Exception e) {
						e.printStackTrace();
						Log.e("babelten-engine", "ProviderLoginLog ---> Error Sending Login Log: " + e.getLocalizedMessage());
					}
				}

			} else {
				Log.e("babelten-engine", "ProviderLoginLog ---> Error creating login Log !");
			}

		} catch (Exception e) {
			Log.e("babelten-engine", "ProviderLoginLog ---> Exception creating login Log ! : " + e.getLocalizedMessage());
		}

	}

	/**
	 * Listens for NETWORK_STATE_CHANGED broadcasts while associateWiFiNetwork waits. It wakes the
	 * waiting thread as soon as the target SSID has an IP, or gives up waiting after many
	 * broadcasts that do not match.
	 */
	class NewWifiStateBroadcastReceiver extends BroadcastReceiver {
		public int intentCount = 0;
		public boolean registered = false;

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d("babelten-engine", "NewWifiStateBroadcastReceiver Intent: " + intent);

			// Synchronizes on the outer instance so that the flag update and notify pair with
			// associateWiFiNetwork's wait on the same monitor.
			synchronized (GenericWISPRWifiLoginThread.this) {
				WifiInfo wi = wm.getConnectionInfo();
				if (wi != null)
					Log.d("babelten-engine", "NewWifiStateBroadcastReceiver: " + wi.getSSID() + "/" + wi.getIpAddress() + "/" + ssid);
				else
					Log.w("babelten-engine", "NewWifiStateBroadcastReceiver: wi NULL !");

				// controllo se la connessione alla rete avviene correttamente
				if (wi != null && wi.getSSID() != null && wi.getSSID().length() > 0 && wi.getSSID().replace("\"", "").equals(ssid) && wi.getIpAddress() != 0) {
					// The flag is set before notify, so the woken thread sees true once it gets
					// the monitor back.
					correct_associated = true;
					GenericWISPRWifiLoginThread.this.notify();
				} else if (intentCount++ > 10)
					GenericWISPRWifiLoginThread.this.notify();
			}
		}

	}

	/**
	 * Holds the body, status code and Location header from remoteHTTPRequest. The no-argument
	 * constructor uses responsecode -1 to mean no status.
	 */
	private class HTTPResponse {
		private String body;
		private int responsecode;
		private String httpLocation;

		public HTTPResponse() {
			super();
			body = null;
			responsecode = -1;
			httpLocation = null;
		}

		public HTTPResponse(String body, int responsecode, String httpLocation) {
			super();
			this.body = body;
			this.responsecode = responsecode;
			this.httpLocation = httpLocation;
		}

		public String getBody() {
			return body;
		}

		public void setBody(String body) {
			this.body = body;
		}

		public int getResponsecode() {
			return responsecode;
		}

		public void setResponsecode(int responsecode) {
			this.responsecode = responsecode;
		}

		public String getHttpLocation() {
			return httpLocation;
		}

		public void setHttpLocation(String httpLocation) {
			this.httpLocation = httpLocation;
		}

	}

	/**
	 * Hashes the message bytes with MD5 and formats the result as 32 lowercase hex digits. For
	 * example, a digest whose first byte is 0x0a still begins with "0a", because %032x pads
	 * leading zeros. Returns null if hashing throws.
	 */
	private static String generateMD5Checksum(String message) {

		MessageDigest md;

		String retString = null;

		try {
			md = MessageDigest.getInstance("MD5");
			// The byte count passed here is the character count. The two are equal only when every
			// character encodes to one byte in the default charset.
			md.update(message.getBytes(), 0, message.length());
			BigInteger bigInt = new BigInteger(1, md.digest());

			retString = String.format("%032x", bigInt);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return retString;

	}

	/**
	 * Sends a HEAD request to the inside-only URL from BabelTenOptions, with 10-second timeouts
	 * and redirects off. Only a 2xx status counts as reachable, so a 3xx redirect gives false.
	 */
	private boolean testUrlAvaiable() {

		boolean connection = false;

		try {

			URL myURL = new URL(BabelTenOptions.getUrlAvailableOnlyFromInside());
			Log.d("babelten-engine", "LoginProcedureThread: testing url: \"" + myURL.toString() + "\" on wifi interface");

			HttpURLConnection httpConn = (HttpURLConnection) myURL.openConnection();
			httpConn.setRequestMethod("HEAD");
			httpConn.setConnectTimeout(10000);
			httpConn.setReadTimeout(10000);
			httpConn.setInstanceFollowRedirects(false);
			Log.d("babelten-engine", "LoginProcedureThread: chiamata a: httpConn.connect()");
			httpConn.connect();
			int responseCode = httpConn.getResponseCode();
			if (responseCode >= 200 && responseCode < 300) {
				connection = true;
			} else {
				Log.e("babelten-engine", "LoginProcedureThread: testUrl: " + myURL.toString() + "\n response code: " + responseCode);
				connection = false;
				httpConn.disconnect();
			}
		} catch (MalformedURLException e) {
			Log.e("babelten-engine", "LoginProcedureThread: MalformedURLException: " + e.getMessage());
			connection = false;
		} catch (IOException e) {
			Log.e("babelten-engine", "LoginProcedureThread: testUrlAvaiable: IOException: " + e.getMessage());
			connection = false;
		} catch (Exception e) {
			Log.e("babelten-engine", "LoginProcedureThread: Eccezione Exception: " + e.getMessage());
			connection = false;
		}
		return connection;
	}

	// RICHIESTA AUTENTICAZIONE LOGIN AL GATEWAY
	private boolean gatewayAuthentication(String loginUrlString) {
		boolean authenticated = false;
		String loginurl = null;
		int retry = 0;
		Log.d("babelten-engine", "gateway login url: " + loginUrlString);

		try {
			URL url;

			url = new URL(loginUrlString);
			// provo ad autenticarmi 4 volte
			while (retry < 4) {
				HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
				httpConn.setInstanceFollowRedirects(false);
				httpConn.setRequestMethod("GET");
				httpConn.setConnectTimeout(7000);
				httpConn.setReadTimeout(5000);
				httpConn.connect();
				int httpResponseCode = httpConn.getResponseCode();
				String strResponseCode;
				String strDelay;
				if (httpResponseCode == 200) {
					StringBuffer sbAnswer = getStringBuffer(httpConn.getInputStream());
					httpConn.disconnect();
					Log.d("babelten-engine", "gateway stringBuffer ricevuto: " + sbAnswer);
					strResponseCode = getTagText("ResponseCode", sbAnswer);
					strDelay = getTagText("Delay", sbAnswer);
					Log.d("babelten-engine", "gateway strResponseCode: " + strResponseCode);
					// A reply without a ResponseCode tag does not stop the loop, so the same URL
					// is requested again on the next try.
					if (strResponseCode == null) {
						authenticated = false;
					} else if (strResponseCode.trim().equals(WISPR_MESSAGE_RESP_CODE_LOGIN_SUCCEEDED)) {
						/* AUTHENTICATION SUCCESS */
						authenticated = true;
						break;
					} else if (strResponseCode.trim().equals(WISPR_MESSAGE_RESP_CODE_LOGIN_AUTH_PENDING)) {
						/* AUTHENTICATION STILL PENDING */
						if (strDelay != null) {
							try {
								Thread.sleep(Integer.parseInt(strDelay) * 1000);
							} catch (Exception e) {
							}
						} else {
							try {
								Thread.sleep(1000L);
							} catch (Exception e) {
							}
						}
					} else {
						/* AUTHENTICATION FAILED */
						authenticated = false;
						break;
					}
				} else if (httpResponseCode >= 300 && httpResponseCode < 400) {
					String newUrl;
					Log.d("babelten-engine", "login: httpResponseCode " + httpResponseCode);
					String strLocationField = httpConn.getHeaderField("Location");
					Log.d("babelten-engine", "login: Location field: " + strLocationField);
					if (!strLocationField.startsWith("http")) {
						newUrl = "http://" + loginurl + strLocationField;
						url = new URL(newUrl);
						Log.d("babelten-engine", "login: nuovo url: " + url.toString());
					} else {
						newUrl = strLocationField;
						url = new URL(newUrl);
					}
					httpConn.disconnect();
				} else {
					/* TODO elaborare l'errore corretto, nel caso di timeout */
					/* ADD: restituire un intero con il tipo di ResponseCode */
					break;
				}
				retry++;
			}
		} catch (Exception e) {
			Log.w("babelten-engine", "Caught exception: " + e.getMessage());
			authenticated = false;
		}
		return authenticated;
	}

	/**
	 * Reads the whole stream in 1024-character chunks, decoded with the default charset. The
	 * finally block closes the reader even when reading throws.
	 */
	private StringBuffer getStringBuffer(InputStream is) throws IOException {
		InputStreamReader isr = null;
		StringBuffer sbResult = new StringBuffer();

		// recupero i token dallo stream in arrivo
		try {
			char[] buf = new char[1024];
			isr = new InputStreamReader(is);
			int charRead;

			while ((charRead = isr.read(buf)) > 0) {
				sbResult.append(buf, 0, charRead);
			}
		} finally {
			if (isr != null) { // Just to be safe...
				isr.close();
			}
		}
		return sbResult;
	} // getStringBuffer end

	/**
	 * Returns the text between <Tag> and </Tag> by plain index arithmetic. For example,
	 * "<Delay>5</Delay>" with tag Delay starts at index 0+5+2=7 and returns "5". When substring
	 * throws, such as when the closing tag is absent, it returns null.
	 */
	private String getTagText(String strTagName, StringBuffer sbTarget) {
		String strResult = null;
		try {
			strResult = sbTarget.substring(sbTarget.indexOf("<" + strTagName + ">") + strTagName.length() + 2, sbTarget.indexOf("</" + strTagName + ">"));
		} catch (Exception e) {
		}
		return strResult;
	}

	// restituisce l'indirizzo IP associato all'hostname (-1 se fallisce)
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
		addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16) | ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);
		return addr;
	}

	private String intToAddr(int addr) {
		int a1, a2, a3, a4;
		a1 = addr & 0xff;
		addr >>= 8;
		a2 = addr & 0xff;
		addr >>= 8;
		a3 = addr & 0xff;
		addr >>= 8;
		a4 = addr & 0xff;
		return Integer.toString(a1) + '.' + Integer.toString(a2) + '.' + Integer.toString(a3) + '.' + Integer.toString(a4);
	}

}
