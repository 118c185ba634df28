/*
 * Logs the device into an open Wi-Fi hotspot whose captive portal speaks WISPr, then reports the
 * outcome to the hosting MainService. run calls loginProcedure up to three times. Each attempt
 * checks the credentials, associates with the SSID (associateWiFiNetwork), follows two levels of
 * HTML meta refresh from a connectivity-test page, and extracts the WISPAccessGatewayParam XML. It
 * then POSTs the credentials to the portal's login URL and, if the gateway answers "pending",
 * polls the results URL once. On success or final failure run updates the service state and sends
 * a login or error log. The worker thread and NewWifiStateBroadcastReceiver share
 * correct_associated through this object's monitor.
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
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FreeHotspotWISPRWifiLoginThread implements Runnable{
	
	
	public static final String DRADALOR_WIFI_CONNECTED_ACTION = "wifi_connected";
	public static final String DRADALOR_WIFI_CONNECTION_ERROR_ACTION = "wifi_connection_error";

	public static final String LOGIN_TYPE = "FreeHotspotWISPR";
	
	
	
	/**
	 * Credentials for the WISPr login POST; verifyUserCredential requires each to be 1 to 100
	 * characters, and a null value throws inside loginProcedure's try, so that attempt ends as
	 * GENERIC_OR_TIMED_OUT.
	 */
	private String username, password;
	private String ssid;
	
	/**
	 * Written by associateWiFiNetwork and by the broadcast receiver on another thread; both writes
	 * that matter happen under this object's monitor, so the waiting thread sees the receiver's
	 * update after wait returns.
	 */
	private boolean correct_associated = false;
	
	private StringBuilder stringBuilder;
	
	/**
	 * Guards against registering the receiver twice across attempts; reset to false after every
	 * unregister in associateWiFiNetwork.
	 */
	private boolean isReceiverRegistered = false;
	
	private ConnectivityManager cm;
	private WifiManager wm;
	
	/**
	 * Network id that associateWiFiNetwork enabled or added, or -1 when none was touched; run
	 * disables it on final failure and manageLoginSuccess reports it to the service.
	 */
	private int netId = -1;
	/**
	 * True when the device was already on the target SSID with an IP before this attempt, in which
	 * case run leaves the network enabled even if the login fails.
	 */
	private boolean old_assoc_state;
	/**
	 * Highest priority among all configured networks, so a newly added open configuration can be
	 * given one more and win the reconnect.
	 */
	private int highestPriority;

	private MainService mContext;


	/********************* WISPR ************************/
	private String WISPR_MESSAGE_TYPE_INITIAL_REDIRECT = "100";
	/**
	 * Message types are compared with equals against the MessageType text parsed from the gateway
	 * XML: 100 is expected on the portal page, 120 after the login POST, and 140 from the results
	 * poll.
	 */
	private String WISPR_MESSAGE_TYPE_PROXY_NOTIFICATION = "110";
	private String WISPR_MESSAGE_TYPE_AUTH_NOTIFICATION = "120";
	private String WISPR_MESSAGE_TYPE_LOGOFF_NOTIFICATION = "130";
	private String WISPR_MESSAGE_TYPE_RESPONSE_TO_AUTH_POLL = "140";
	private String WISPR_MESSAGE_TYPE_RESPONSE_TO_ABORT_LOGIN = "150";
	
	/**
	 * Response codes are also compared as strings; loginProcedure treats 50 as success, 201 as
	 * pending (triggers one poll), and anything else as a failed attempt.
	 */
	private String WISPR_MESSAGE_RESP_CODE_LOGIN_SUCCEEDED = "50";
	private String WISPR_MESSAGE_RESP_CODE_LOGIN_FAILED = "100";
	private String WISPR_MESSAGE_RESP_CODE_LOGIN_AUTH_SERVER_ERROR_TIMEOUT = "102";
	private String WISPR_MESSAGE_RESP_CODE_LOGIN_AUTH_PENDING = "201";
	private String WISPR_MESSAGE_RESP_CODE_LOGIN_GATEWAY_INTERNAL_ERROR = "255";
	/******************* FINE WISPR *********************/
	
	
	
	// Error Codes >= 500
	public static final short GW_AUTHENTICATION_FAILED = 512;
	public static final short GW_AUTHENTICATION_TIMED_OUT = 511;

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

	/**
	 * Of these codes, loginProcedure only produces ILLEGAL_CREDENTIALS,
	 * INTERFACE_CONNECTION_ERROR, HTTP_CONNECTION_FAILED and GENERIC_OR_TIMED_OUT, each used as
	 * both reason and code; all fit in a short, which run relies on when it casts the reason.
	 */
	public static final short UNABLE_TO_REDIRECT = 525;
	public static final short HTTP_CONNECTION_FAILED = 526;
	public static final short LOCATION_NOT_FOUND = 527;
	public static final short LOCATION_CORRUPTED = 528;
	public static final short GENERIC_OR_TIMED_OUT = 529;
	public static final short CONTACTING_WEB_SERVICE = 5211;
	public static final short ILLEGAL_CREDENTIALS = 5210;
	

	


	/**
	 * Only captures system services, credentials and the service; no network work happens until
	 * run. Because associateWiFiNetwork waits for broadcasts that the receiver gets on the main
	 * thread, run must execute on a different thread.
	 */
	public FreeHotspotWISPRWifiLoginThread(String ssid, String username, String password, MainService context) {
		this.cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		this.mContext = context;
		this.username = username;
		this.password = password;
		this.ssid = ssid;
	}
	
	 

	/**
	 * Retries the whole procedure, so a failure at any stage (association, redirect, WISPr
	 * exchange) restarts from association. A reason of -1 is the success marker. An exception
	 * here, including an interrupted sleep, is only logged and neither success nor error is
	 * reported to the service.
	 */
	public void run() {

        // Example: failures on attempts 1 and 2 and success on 3 gives three loginProcedure calls,
        // two 2-second sleeps and one manageLoginSuccess.
        int attempt = 0, maxattempts = 3;
        LoginResultDescriptor loginResultDescriptor = null;
        try {
        	do {
        		attempt++;
        		Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: Login Procedure Attempt: "+ attempt);
        		loginResultDescriptor = loginProcedure();
        		
        		// Success returns immediately, so the cleanup and error reporting after the loop
        		// run only when all three attempts fail.
        		if (loginResultDescriptor.getReason()==-1){
        			// everything is OK
					manageLoginSuccess((short)-1, netId);
					return;
					
        		} else {
        			// The sleep also follows the third failure, so a complete failure takes about
        			// 6 seconds plus the attempts themselves.
        			Thread.sleep(2000);
        		}
        	} while (attempt<maxattempts);
        	
        	// disable the network if it was associated by this procedure and report the error
			Log.e("babelten-engine","FreeHotspotWISPRWifiLoginThread: login procedure error: " + loginResultDescriptor);
			// netId and old_assoc_state come from the last attempt's associateWiFiNetwork; a
			// network the user was already on is never disabled, and a failed credential check
			// leaves netId at -1 so nothing is disabled.
			if ((!old_assoc_state)&&(netId>-1)) {
				wm.disableNetwork(netId);
				wm.disconnect();
			}
			// The result of the last attempt is the one reported; earlier attempts' reasons are
			// dropped.
			manageLoginError((short)loginResultDescriptor.getReason(),loginResultDescriptor.getCode(), loginResultDescriptor.getMsg());
			
		} catch (Exception e) {
			// Any exception from the retry loop lands here without calling manageLoginError.
			Log.e("babelten-engine","FreeHotspotWISPRWifiLoginThread: login procedure exception ! "+ e.getLocalizedMessage());
		}
	}
	
	/**
	 * Runs one full login attempt and always returns a descriptor rather than throwing: each stage
	 * either moves on or fills loginResultDescriptor with a failure, and any exception becomes
	 * GENERIC_OR_TIMED_OUT. The order matters, since the portal is only reachable after
	 * association and the login URL is only known after the redirect page is parsed.
	 */
	private LoginResultDescriptor loginProcedure() {
		String loginURL, logoffURL, loginResultsURL, responseCodeString;
		short pollResult;
		LoginResultDescriptor loginResultDescriptor = null;
		String xmlString, messageType;
		WISPrInfoHandler wisprHandler;
		try {
			Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: networkPreference: "+cm.getNetworkPreference());
			Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: SSID: "+ssid);
			
			// Checked before association so bad credentials never touch the Wi-Fi configuration.
			if(!verifyUserCredential()) {
				loginResultDescriptor = new LoginResultDescriptor(ILLEGAL_CREDENTIALS,ILLEGAL_CREDENTIALS,"ILLEGAL_CREDENTIALS");
			} else {
				// Sets correct_associated, netId and old_assoc_state as side effects; it may block
				// for up to 20 seconds waiting for the broadcast receiver.
				associateWiFiNetwork();
				if (!correct_associated){
					Log.e("babelten-engine","FreeHotspotWISPRWifiLoginThread: login fallito, impossibile associare rete wifi. Ssid: " + ssid);
					Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: associazione fallita\n");
					loginResultDescriptor = new LoginResultDescriptor(INTERFACE_CONNECTION_ERROR,INTERFACE_CONNECTION_ERROR,"INTERFACE_CONNECTION_ERROR");
				} else {
					Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: rete associata\n");
					Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: network preference: "+cm.getNetworkPreference());
					
					// Search Meta-Refresh
					String metaRedirectResponse = searchAndFollowMetaRedirect();
					// Null means the connectivity page had no usable meta refresh, the second
					// level had none, or a request failed.
					if(metaRedirectResponse==null) {
						Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: No Meta Response !");
						loginResultDescriptor = new LoginResultDescriptor(HTTP_CONNECTION_FAILED,HTTP_CONNECTION_FAILED,"FreeHotspotWISPRWifiLoginThread: No Meta Response !");
					} else {
						// Wispr part
						//Search WISPR XML
						Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: Analysing META REDIRECT Response ...");
						// If the page has no WISPAccessGatewayParam element, searchWISPRXML
						// returns null and manageSpecialCharacters throws, so that case ends in
						// the catch below as GENERIC_OR_TIMED_OUT; only an empty string reaches
						// the check that follows.
						xmlString = manageSpecialCharacters(searchWISPRXML(metaRedirectResponse));
						if (xmlString==null || xmlString.length()==0) {
							// WISPR Code is not found, do nothing
							Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: WISPR Code FOUND !");
							loginResultDescriptor = new LoginResultDescriptor(HTTP_CONNECTION_FAILED,HTTP_CONNECTION_FAILED,"FreeHotspotWISPRWifiLoginThread: WISPR Code FOUND !");
							
						} else {
							// WISPrInfoHandler collects MessageType, LoginURL and the other WISPr
							// fields while Xml.parse drives it as a SAX handler.
							wisprHandler = new WISPrInfoHandler();
							
                            
                            // The '&' escaping done just before is what lets URLs with query
                            // strings inside the XML parse without an entity error.
                            Xml.parse(xmlString, wisprHandler);
                            messageType = wisprHandler.getMessageType();
                        	Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: WISPR Type: "+messageType);
                            // Any message type other than 100 on the portal page means this flow
                            // cannot continue and is reported as GENERIC_OR_TIMED_OUT.
                            if(messageType.equals(WISPR_MESSAGE_TYPE_INITIAL_REDIRECT)){
                            	Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: WISPR WISPR_MESSAGE_TYPE_INITIAL_REDIRECT");
                            	// Remote Login
                                // Send POST request to Login URL
                            	// Wait CODE 50 response --> Schedule polling
                            	
                            	loginURL = wisprHandler.getLoginURL();
                            	Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: WISPR Login URL: "+loginURL);                            	
                            	// Returns the escaped WISPr XML of the gateway's reply, or null if
                            	// the URL is not HTTPS or the request or extraction fails.
                            	String loginResponseString = wisprRemoteLogin(loginURL); 
                    			
                    			wisprHandler = new WISPrInfoHandler();
                                
                                // A fresh handler is used so no field from the redirect message
                                // carries over into the authentication reply.
                                Xml.parse(loginResponseString, wisprHandler);
                                Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: WISPR MessageType: "+wisprHandler.getMessageType());
                                
                                //Managing authentication response
                    			if (wisprHandler.getMessageType().equals(WISPR_MESSAGE_TYPE_AUTH_NOTIFICATION)) {
                    				
                    				// The logoff URL is read before branching because both the
                    				// success and pending branches store it.
                    				responseCodeString = wisprHandler.getResponseCode();
                    				logoffURL = wisprHandler.getLogoffurl();
                    				Log.d("babelten-engine", "FreeHotspotWISPRWifiLoginThread: RESPONSE CODE= "+responseCodeString);
                    				// Example: a reply with MessageType 120 and ResponseCode 50
                    				// takes this branch and the attempt returns reason -1.
                    				if (responseCodeString.equals(WISPR_MESSAGE_RESP_CODE_LOGIN_SUCCEEDED)) {
                    					Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: WISPR_MESSAGE_RESP_CODE_LOGIN_SUCCEEDED");
                        				// TODO Da utilizzare una volta implementato un sistema di resetAutoLogin per chiudere la connessione al termine del tempo o dei byte
                        				Log.d("babelten-engine", "FreeHotspotWISPRWifiLoginThread: LogOff Url: " + logoffURL);
                        				// LogOff URL is extracted and set
                        				if (logoffURL != null) {
                        					// Kept both in the in-memory options and in persistent
                        					// preferences, so a later logout can use it.
                        					BabelTenOptions.setUrlGatewayLogout(logoffURL);
                        					WiFiNetworkPreferencesManager.storeLastLogoutUrl(mContext, logoffURL);
                        				}                        				
                        	
                        				loginResultDescriptor = new LoginResultDescriptor(-1,-1,"LOGIN SUCCESS");
                        				
                        			} else if (responseCodeString.equals(WISPR_MESSAGE_RESP_CODE_LOGIN_AUTH_PENDING)) {
                        				//Schedule polling request
                        				Log.d("babelten-engine", "FreeHotspotWISPRWifiLoginThread: LogOff Url: " + logoffURL);
                        				// LogOff URL is extracted and set
                        				if (logoffURL != null) {
                        					BabelTenOptions.setUrlGatewayLogout(logoffURL);
                        					WiFiNetworkPreferencesManager.storeLastLogoutUrl(mContext, logoffURL);
                        				}
                        				
                        				Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: WISPR_MESSAGE_RESP_CODE_LOGIN_AUTH_PENDING");
                        				// With code 201 the gateway has not decided yet; the
                        				// results URL is queried once by manageLoginPollingRquest.
                        				loginResultsURL = wisprHandler.getLoginresultsurl();
                        				Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: LoginResultUrl: "+loginResultsURL);
                        				// Returns -1 only when the poll itself answers 140/50;
                        				// anything else, including a second "pending", fails this
                        				// attempt and lets run retry from the start.
                        				pollResult = manageLoginPollingRquest(loginResultsURL);
                        				Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: WISPR Polling Result: "+pollResult);
                        				if (pollResult==-1) {
                                			// Wispr login success, go on with internet verification procedure
                        					Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: WISPR Polling procedure completed ! Result: "+pollResult);
                        					loginResultDescriptor = new LoginResultDescriptor(-1,-1,"FreeHotspotWISPRWifiLoginThread: LOGIN SUCCESS !");
                        					
                                		} else {
                                			//TODO Schedule a new polling request
                                			Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: WISPR Scheduling new polling request management !");
                                			loginResultDescriptor = new LoginResultDescriptor(HTTP_CONNECTION_FAILED,HTTP_CONNECTION_FAILED,"WISPR Scheduling new polling request management !");
                                		}
                        	 							
                        			} else {
                        				Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: LOGIN ERROR (" + responseCodeString + ")");
                        				// Covers codes such as 100, 102 and 255; all of them
                        				// become HTTP_CONNECTION_FAILED, with the raw code kept
                        				// only in the message.
                        				loginResultDescriptor = new LoginResultDescriptor(HTTP_CONNECTION_FAILED,HTTP_CONNECTION_FAILED,"LOGIN ERROR (" + responseCodeString + ")");
                        			}                        	
                        		} else {
                        			Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: LOGIN ERROR ! WISPR_MESSAGE_TYPE_INITIAL_REDIRECT");
                        			loginResultDescriptor = new LoginResultDescriptor(HTTP_CONNECTION_FAILED,HTTP_CONNECTION_FAILED,"LOGIN ERROR ! WISPR_MESSAGE_TYPE_INITIAL_REDIRECT");
                        		}
                            	
                            } else {
                            	// Reached when the portal page carries WISPr XML whose MessageType
                            	// is not 100.
                            	loginResultDescriptor = new LoginResultDescriptor(GENERIC_OR_TIMED_OUT,GENERIC_OR_TIMED_OUT,"GENERIC_OR_TIMED_OUT");
                            }
						}
					}
				}
            }
			
        } catch (Exception e) {
			Log.e("babelten-engine","Login: caught exception (" + e.getMessage() + "), exit.");
			// Also the outcome for any null or unparsable value in the chain above, since those
			// throw rather than being tested.
			loginResultDescriptor = new LoginResultDescriptor(GENERIC_OR_TIMED_OUT,GENERIC_OR_TIMED_OUT,"GENERIC_OR_TIMED_OUT");
		}
		return loginResultDescriptor;
	}
	
	/**
	 * Performs a single GET on the login results URL and returns -1 when the reply is a 140
	 * message with code 50, otherwise HTTP_CONNECTION_FAILED. A pending reply only logs the
	 * gateway's delay; no further poll is scheduled here, so the retry happens in run.
	 */
	private short manageLoginPollingRquest(String loginResultsURL) {
		//Establish direct connection (GET REST Request) and get response
		short pollingResult = HTTP_CONNECTION_FAILED;
		String loginResultBodyString, secondWisprMessageType, secondResponseCode, delay;
		WISPrInfoHandler wisprHandler;
		RESTRequest loginResultsRequest;
		RESTResponse loginResultsResponse;
		try {
			// The fixed User-Agent matches the one used for the meta-redirect requests.
			loginResultsRequest = new RESTRequest(loginResultsURL);
			loginResultsRequest.setUserAgent("Trustive");
			loginResultsResponse = RESTRequestExecutor.completeExecute(loginResultsRequest);
			
			// An empty or missing body leaves pollingResult at its initial failure value.
			if ((loginResultsResponse!=null) && (loginResultsResponse.getBody()!=null) && (loginResultsResponse.getBody().length()>0)) {
				// Same extraction and '&' escaping as on the portal page; a body without the WISPr
				// element throws here and ends in the catch with the failure value.
				loginResultBodyString = manageSpecialCharacters(searchWISPRXML(loginResultsResponse.getBody()));
				// Managing Response
				wisprHandler = new WISPrInfoHandler();            
				Xml.parse(loginResultBodyString, wisprHandler);
				secondWisprMessageType = wisprHandler.getMessageType();
				secondResponseCode = wisprHandler.getResponseCode();
				Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: secondWisprMessageType: "+secondWisprMessageType);
				Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: secondResponseCode: "+secondResponseCode);
				// Manage this kind of message 
				// <?xml version="1.0" ?>       
				// <WISPAccessGatewayParam xmlns = "http://www.wballiance.net/wispr_2_0/">
				// <AuthenticationReply>
				// <MessageType>140</MessageType>
				// <ResponseCode>50</ResponseCode>
				// <ReplyMessage>You are now logged in!</ReplyMessage>
				// </AuthenticationReply>
				// </WISPAccessGatewayParam>
            	if (secondWisprMessageType.equals(WISPR_MESSAGE_TYPE_RESPONSE_TO_AUTH_POLL)) {
            		// Example: the sample reply shown above has type 140 and code 50, so
            		// pollingResult becomes -1.
            		Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: WISPR_MESSAGE_TYPE_RESPONSE_TO_AUTH_POLL");
            		Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: Resp Code: "+secondResponseCode);
            		// Only 50 changes the result; 201 and every other code leave
            		// HTTP_CONNECTION_FAILED in place.
            		if (secondResponseCode.equals(WISPR_MESSAGE_RESP_CODE_LOGIN_SUCCEEDED)) {
            			Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: WISPR_MESSAGE_RESP_CODE_LOGIN_SUCCEEDED");
            			pollingResult = -1;
            			
        			} else if (secondResponseCode.equals(WISPR_MESSAGE_RESP_CODE_LOGIN_AUTH_PENDING)) {
        				//TODO Implementare meccanismo di polling tra qualche secondo
        				delay = wisprHandler.getDelay();
        				// The delay is only logged; the caller does not receive it.
        				Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: LOGIN STILL PENDING DELAY: "+delay);        			
        	
        			} else {
        				Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: LOGIN ERROR (" + secondResponseCode + ")");        				
        			}
            	} else {
            		Log.e("babelten-engine","FreeHotspotWISPRWifiLoginThread: WISPR_MESSAGE_TYPE_RESPONSE_TO_AUTH_POLL NOT FOUND !");                		
            	}
			} else {
	        	Log.e("babelten-engine", "FreeHotspotWISPRWifiLoginThread: Login Result Body ERROR !");   
	        }
		} catch (Exception e) {
        	Log.e("babelten-engine", "FreeHotspotWISPRWifiLoginThread: manageLoginPollingRquest Exception: " + e.getLocalizedMessage());   
        }
		
		// -1 for success, HTTP_CONNECTION_FAILED in every other case, including exceptions.
		return pollingResult;
	}



	/**
	 * Fetches the connectivity-test page and follows exactly two meta-refresh hops, returning the
	 * body of the second target, which is expected to contain the WISPr XML. Null is returned when
	 * either hop has no URL, the final body is empty, or any step throws; the body of the first
	 * target is never returned, even if it holds WISPr data.
	 */
	private String searchAndFollowMetaRedirect() {
		String responseBody = null;
		RESTRequest metaURLReq;
		RESTResponse metaURLResp;
		String firstLevelURL, secondLevelURL;
		
		try {
			//connectivity check
			String result = connectivityCheck();
			
			// If connectivityCheck failed it returned null, findMetaRedirectURL throws on it, and
			// the catch turns that into a null result.
			firstLevelURL = findMetaRedirectURL(result);
			Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: META URL: "+firstLevelURL);
			
			//first level meta redirection
			if ((firstLevelURL!=null) && (firstLevelURL.length()>0)) {
				
				//Establish direct connection (GET REST Request) and get response
				metaURLReq = new RESTRequest(firstLevelURL);
				metaURLReq.setUserAgent("Trustive");
				// A null response object throws on getBody and is handled by the catch, giving a
				// null result.
				metaURLResp = RESTRequestExecutor.completeExecute(metaURLReq);
				
				//Try second level meta redirection
				if (metaURLResp.getBody()!=null) {
					String metaResponseBody = metaURLResp.getBody();
					// Second hop: the intermediate page must itself carry a meta refresh, or the
					// method gives up.
					secondLevelURL = findMetaRedirectURL(metaResponseBody);
					Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: SECOND META URL: "+secondLevelURL);
					if ((secondLevelURL!=null) && (secondLevelURL.length()>0)) {
						
						//Establish direct connection (GET REST Request) and get response
						metaURLReq = new RESTRequest(secondLevelURL);
						metaURLReq.setUserAgent("Trustive");
						// Both hops use the same request settings, so the portal sees the same
						// client identity throughout.
						metaURLResp = RESTRequestExecutor.completeExecute(metaURLReq);
						
						// An empty body counts as failure, so callers never receive an empty
						// string.
						if ((metaURLResp.getBody()!=null) && (metaURLResp.getBody().length()>0)) {
							responseBody = metaURLResp.getBody();
							
						} else  {
							Log.e("babelten-engine","FreeHotspotWISPRWifiLoginThread: SECOND META RESPONSE NULL !");
						}
					} else {
						Log.e("babelten-engine","FreeHotspotWISPRWifiLoginThread: SECOND META URL NOT VALID !");
					}
					
				} else  {
					Log.e("babelten-engine","FreeHotspotWISPRWifiLoginThread: FIRST META RESPONSE NULL !");
				}
			} else {
				Log.e("babelten-engine","FreeHotspotWISPRWifiLoginThread: FIRST META URL NOT VALID !");
			}
		} catch (Exception e) {
			Log.e("babelten-engine","FreeHotspotWISPRWifiLoginThread: Exception:" + e.getLocalizedMessage());
		}
        
		// Either the second redirect target's body or null.
		return responseBody;
	}
	
	private String findMetaRedirectURL(String string) {
		String toReturnString = null;
		
		String metaStringFormat = "URL=";
		String tmpString = string;

		// Normalising lower-case tags lets one indexOf cover both spellings; mixed case such as
		// <Meta is left as it is and not found.
		if(tmpString.contains("<meta"))
			tmpString = tmpString.replace("<meta", "<META");
		
		if(tmpString.contains("<META")) {
		
			// The search starts at the first <META, so a "URL=" earlier in the page is ignored.
			int beginIndex = tmpString.indexOf(metaStringFormat, tmpString.indexOf("<META"));
			
			if (beginIndex!=-1){
				// The URL must end with a double quote; a single-quoted or unquoted value yields
				// null.
				int endIndex = tmpString.indexOf("\"", beginIndex + metaStringFormat.length());
				if ((beginIndex!=-1)&&(endIndex!=-1)){
					//Return the content of the meta URL redirect tag
					toReturnString = tmpString.substring(beginIndex + metaStringFormat.length(), endIndex);
				}
			}
		}
		// Null when there is no <META tag, no "URL=" after it, or no closing quote.
		return toReturnString;
	}
	
	/**
	 * Fetches a fixed test page over plain HTTP and returns its whole body as a string, or null on
	 * any error. Behind a captive portal the request is answered by the gateway, whose page
	 * carries the meta refresh the caller looks for.
	 */
	private String connectivityCheck() {
		String toReturnString = null;
		HttpURLConnection urlConn = null;
		
		try {
			// Plain HTTP is used so the portal can intercept the request.
			URL url =  new URL("http://connectivity.example/ConnectivityTest/test.html");
            
			// Redirects are followed by HttpURLConnection's default settings, since nothing here
			// changes them.
			urlConn = (HttpURLConnection) url.openConnection(); 
	        urlConn.setAllowUserInteraction(false); 
	        urlConn.setRequestProperty("User-Agent", "Trustive");
	        urlConn.connect();
            
	        InputStream in = urlConn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(in);
            // The buffer grows as needed; 50 is only the starting capacity.
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
	            
            int current = 0;
            byte[] buffer = new byte[512];
            
            // Reads in 512-byte chunks until end of stream, so pages of any length are kept whole.
            while((current = bis.read(buffer)) != -1) {
                baf.append(buffer, 0, current);
            }
            
            // Decoded with the platform default charset.
            toReturnString = new String(baf.toByteArray());
            
	        in.close();
		} catch(Exception ex) {
			Log.e("babelten-engine","FreeHotspotWISPRWifiLoginThread: Exception:" + ex.getLocalizedMessage());
		} finally {
			// Disconnect runs on success and failure alike, releasing the connection.
			if (urlConn != null)
				urlConn.disconnect();
		}
		
		return toReturnString;
	}
	
	
	
	
	
	/**
	 * 
	 *
	 * @return true if the user and password are not empty and at most 100 characters long
	 */
	private boolean verifyUserCredential() {
		// Example: a 101-character password returns false and makes loginProcedure report
		// ILLEGAL_CREDENTIALS without associating.
		boolean ret = false;
		
		// A null username or password throws here instead of returning false.
		if((username.length() != 0) && (password.length() != 0)) {
			if((username.length() <= 100)&&(password.length() <= 100))
				ret = true;
			else
				Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: Error Credential Length");
		} else {
			Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: Empty credentials, exit.");
		}

		return ret;
	}

	/**
	 * Sends the credentials as a POST to the login URL from the portal's WISPr data and returns
	 * the escaped WISPr XML of the reply. Any failure, including a non-HTTPS URL, a reply without
	 * the WISPr element or a network error, gives null.
	 */
	private String wisprRemoteLogin(String loginURL) {
		String result;
		try {
			
			URL parsedLoginURL = new URL(loginURL);
			if (!"https".equalsIgnoreCase(parsedLoginURL.getProtocol())) {
				Log.e("babelten-engine", "FreeHotspotWISPRWifiLoginThread: wisprRemoteLogin Login URL is not HTTPS: " + loginURL);
				return null;
			}
			
			RESTRequest restRequest = new RESTRequest(loginURL);
			// POST keeps the credentials out of the URL.
			restRequest.isMethodPOST(true);
			
			// UserName and Password are the WISPr form field names the gateway expects.
			restRequest.addParameter("UserName", username);
			restRequest.addParameter("Password", password);
			// Generous 60-second timeouts because the gateway may contact its authentication
			// server before replying.
			restRequest.setReadTimeout(60000);
			restRequest.setConnectionTimeout(60000);
			Log.d("babelten-engine", "FreeHotspotWISPRWifiLoginThread: wisprRemoteLogin username: " + username);
			
			RESTResponse restResponse = RESTRequestExecutor.completeExecute(restRequest);
			// A missing response or body throws and is turned into null by the catch.
			result = manageSpecialCharacters(searchWISPRXML(restResponse.getBody()));
			
		} catch(Exception e) {
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}	
	
	/**
	 * Every '&' that does not start an entity is escaped: "a=1&b=2" becomes "a=1&amp;b=2", and
	 * "&amp;" stays as it is. A null input throws, so a missing WISPr element ends in the
	 * caller's catch rather than in a later null check.
	 */
	private String manageSpecialCharacters(String inputString) {
		String resultString = inputString;
		// Skipping replaceAll when there is no '&' avoids compiling the regex on most replies.
		if (inputString.contains("&")) {
			// The negative lookahead keeps named entities and numeric ones such as &#38; or &#x26;
			// unchanged while escaping every other '&'.
			resultString = inputString.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
		}
		return resultString;		
	}
	
	
	/**
	 * Cuts out the WISPAccessGatewayParam element from an HTML page and returns it as a standalone
	 * XML string, or null when the start tag or the closing tag is missing. The opening tag's
	 * attributes are dropped: <WISPAccessGatewayParam xmlns="..."><A/></WISPAccessGatewayParam>
	 * becomes <WISPAccessGatewayParam><A/></WISPAccessGatewayParam>.
	 */
	private String searchWISPRXML(String string) {
		// Search WISPR Tag
		
		String results = null;
		String startCode = "<WISPAccessGatewayParam";
		String endCode = "</WISPAccessGatewayParam>";
		
		// Only the first occurrence is taken; a null input throws.
		int initial_index = string.indexOf(startCode);
		int final_index, beginTagIndex;
		
		if (initial_index!=-1) {
			// beginTagIndex points at the '>' closing the start tag, so the substring begins with
			// that '>' and startCode is put back in front of it.
			beginTagIndex = string.indexOf(">", initial_index);
			final_index = string.indexOf(endCode, beginTagIndex);
			// The closing tag is searched only after the start tag, so an earlier stray closing
			// tag is not matched.
			if (final_index!=-1)
				results = startCode +( string.substring(beginTagIndex, final_index+endCode.length()));
		}
		return results;		
	}
	
	
	
	/**
	 * Walks a WISPr XML string with a pull parser and only logs each start tag, end tag and text
	 * node; nothing is stored, and parse errors are printed and swallowed.
	 */
	private void parseWISPRXML(String wisprString) {

        try {
        	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        	// Namespace awareness makes getName return the local tag name even when the gateway
        	// uses the WISPr namespace.
        	factory.setNamespaceAware(true);
	        XmlPullParser xpp = factory.newPullParser();
	
	        xpp.setInput(new StringReader (wisprString));
	        int eventType = xpp.getEventType();
	        
	        // The loop stops as soon as next reports the end of the document.
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	        	
	         if(eventType == XmlPullParser.START_DOCUMENT) {
	        	 Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: WISPR START_DOCUMENT");
	         }
	         else if(eventType == XmlPullParser.END_DOCUMENT) {
	        	 Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: WISPR END_DOCUMENT");
	         }
	         else if(eventType == XmlPullParser.START_TAG) {
	        	 Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: WISPR StartTag:"+xpp.getName());
	         }
	         else if(eventType == XmlPullParser.END_TAG) {
	        	 Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: WISPR EndTag:"+xpp.getName());
	         }
	         else if(eventType == XmlPullParser.TEXT) {
	        	 Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: WISPR Text:"+xpp.getText());
	         }
	         // next throws on malformed XML, which ends the walk in the catch.
	         eventType = xpp.next();
	        }
        } catch (Exception ex) {
        	ex.printStackTrace();
        }

	}	
	
	
	/**
	 * Makes the target SSID the connected network and sets correct_associated, netId and
	 * old_assoc_state for the caller. An already-connected SSID with an IP returns at once.
	 * Otherwise an existing open configuration for the SSID is enabled, or a new one is added, and
	 * the method waits up to 20 seconds for the broadcast receiver to confirm the association. Any
	 * exception is printed and leaves correct_associated false.
	 */
	private void associateWiFiNetwork() {
		List<WifiConfiguration> wcl;
		try{
			
			// All state is reset per call, so values from a previous attempt never leak into this
			// one.
			netId = -1;
			highestPriority = -1;
			old_assoc_state = false;
			correct_associated = false;
			
			WifiInfo wi = wm.getConnectionInfo();
			// getSSID returns the name in double quotes, so they are stripped before comparing; a
			// zero IP address means the link is up but DHCP has not finished, which does not
			// count.
			if(wi!=null && wi.getSSID()!=null && wi.getSSID().length() > 0 && wi.getSSID().replace("\"", "").equals(ssid) && wi.getIpAddress() != 0) {

				correct_associated = true;
				old_assoc_state = true;
				 Log.d("babelten-engine","Network Already Associated !");
	
			} else{
			
				// A null list throws and ends in the outer catch with correct_associated still
				// false.
				wcl = wm.getConfiguredNetworks();
				
				// Configured SSIDs are stored quoted, hence the added quotes in the comparison.
				for (WifiConfiguration wc : wcl) {
					if (wc.SSID != null && wc.SSID.equals("\"" + ssid + "\"")) { 
						// Only an open configuration (KeyMgmt.NONE) is reused; a secured entry
						// with the same SSID is ignored and a new open one is added instead. If
						// several match, the last one wins.
						if (!wc.allowedKeyManagement.isEmpty() && (wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) == true)) {
							netId = wc.networkId;
							Log.d("babelten-engine","WifiConfiguration.KeyMgmt.NONE, netId: "+netId);
						}
					}
					// Runs over every configured network, not only matches, so the new
					// configuration can outrank all of them.
					if (wc.priority > highestPriority) {
						highestPriority = wc.priority;
					}
				}
				
				// The receiver is created per call; its count starts at zero so the 12-broadcast
				// limit applies to this wait only.
				NewWifiStateBroadcastReceiver nwsBr = new NewWifiStateBroadcastReceiver();
				nwsBr.intentCount = 0;
				// The monitor is taken before registering and enabling, and the receiver
				// synchronises on the same object, so it cannot notify before wait is reached;
				// wait releases the monitor and lets it in.
				synchronized (this) {
					try {
						 // Registration comes before enableNetwork so no state-change broadcast
						 // produced by the switch is missed.
						 if(isReceiverRegistered==false){
							 mContext.registerReceiver(nwsBr, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
							 isReceiverRegistered = true;
						 }
					 } catch (Exception e) {
						 Log.e("babelten-engine","FreeHotspotWISPRWifiLoginThread ---> " + e.getLocalizedMessage());
					 }

					// Passing true to enableNetwork disables other networks so the device connects
					// to this one.
					if (netId > -1) {
						boolean res = wm.enableNetwork(netId, true);
						Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: netId > -1: netId = "+netId);
						Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: enableNetwork result: "+res);
					} else {
						// An open configuration is built from scratch for the target SSID when no
						// reusable one exists.
						WifiConfiguration wc = new WifiConfiguration();
						wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
						wc.SSID = "\"" + ssid + "\"";
						// Example: configured priorities 3 and 7 give highestPriority 7, so the
						// new entry gets 8.
						wc.priority = highestPriority+1;
						// addNetwork returns -1 on failure, in which case the enable call that
						// follows fails and association is left to the wait.
						netId = wm.addNetwork(wc);
						boolean res = wm.enableNetwork(netId, true);
						Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: enableNetwork: "+res);
					}
					
					// Checks once right away in case enabling connected immediately, which skips
					// both reconnect and wait.
					wi = wm.getConnectionInfo();
					if (wi != null && wi.getSSID() != null && wi.getSSID().length() > 0
							&& wi.getSSID().replace("\"", "").equals(ssid) && wi.getIpAddress() != 0) {
						correct_associated = true;
						Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: correct_associated = true\n");
						
						// The receiver is no longer needed once association is confirmed; the flag
						// is reset even if unregistering throws.
						nwsBr.registered = false;
						try {
							 mContext.unregisterReceiver(nwsBr);
						} catch (Exception e) {
							Log.e("babelten-engine", e.getLocalizedMessage());
						}
						isReceiverRegistered = false;
					} else {
						// Forces a new association attempt whose progress arrives as
						// NETWORK_STATE_CHANGED broadcasts.
						wm.reconnect();
						Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: reconnect\n");
						
						// wait returns on the receiver's notify, after 20 seconds, or spuriously;
						// correct_associated, not the wake-up, tells the caller whether it worked.
						try {
							// wait for the receiver to signal the association (or give up)
							wait(20000);
							
							// Unregistered in every outcome of the wait, so a later attempt can
							// register a fresh receiver.
							try {
								 mContext.unregisterReceiver(nwsBr);
							 } catch (Exception e) {
								 Log.e("babelten-engine", e.getLocalizedMessage());
							 }
							 // Reset even when unregistering failed, so the next attempt always
							 // tries to register.
							 isReceiverRegistered = false;
					
							 Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: risvegliato dopo attesa associazione\n");
							 Log.d("babelten-engine","FreeHotspotWISPRWifiLoginThread: risvegliato dopo attesa associazione\n");
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
					}
		
				}
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	 
	/**
	 * Manage the error that occurred during the login procedure
	 * 
	 * @param reason
	 * @param code
	 * @param msg
	 */
	private void manageLoginError(short reason, int code, String msg) {
		// Reports a failed login: records a connection error for the currently connected access
		// point, moves the service to its disconnected state with the reason, and sends a remote
		// error log carrying the code and message.
		Log.d("babelten-engine","DradalorWISPRWifiLoginThread("+ssid+") ---> Login Failure !");
		
		// The error entry is keyed by the connected SSID, without quotes, and BSSID, which after
		// run's cleanup may not be the target network.
		if (wm!=null){
			WifiInfo wifiInfo = wm.getConnectionInfo();
			if (wifiInfo!=null && wifiInfo.getSSID()!=null && wifiInfo.getSSID().length()>0 && wifiInfo.getBSSID()!=null){
				mContext.addWiFiConnectionErrorLog(wifiInfo.getSSID().replace("\"",""), wifiInfo.getBSSID());
			}
		}
		
		// The reason is one of the error codes above, since run passes the last attempt's reason.
		mContext.setStateWifiDisconnected(reason);
		// The body of the error log is left empty.
		sendDradalorWiFiErrorLog(code, msg, "");
	}

	/**
	 * Send the WiFi error log through the MessageDispatcher
	 * @param code
	 * @param msg
	 * @param body
	 */
	private void sendDradalorWiFiErrorLog(int code, String msg, String body) {
		Log.d("babelten-engine", "DradalorWiFiErrorLog ---> Preparing Error Log ..");
		// Fallback version used when the package info cannot be read.
		String packageVersion = "2.0"; //TODO DA CAMBIARE
    	try {
        	packageVersion = mContext.getPackageManager().
	        getPackageInfo(mContext.getPackageName(), 0).versionName;
        }catch (Exception e) {
        	Log.e("babelten-engine", "Error Getting Version Number: "+e.getLocalizedMessage());
        }
        // No error log is sent when Wi-Fi is off or there is no connection info.
        if (wm!=null && wm.isWifiEnabled() && (wm.getConnectionInfo()!=null)) {
	        WifiInfo netInfo = wm.getConnectionInfo();
	        // Uses the SSID the login targeted rather than the currently connected one.
	        String ssid = this.ssid;
		    
	        String mac = netInfo.getMacAddress();
	        String bssid = "";
	        double rssi = -1000f;
	        // BSSID and RSSI come from the service's selected network; without one they stay ""
	        // and -1000.
	        if (MainService.selectedSsid!=null){
	        	bssid = MainService.selectedSsid.getBssid();
	        	rssi = MainService.selectedSsid.getRssi();
	        }
	        
	        // App name is the resource string plus the version, for example "Name-2.0" when the
	        // fallback applies.
	        String appName = mContext.getString(R.string.app_name_bb10)+"-"+packageVersion;
	        
	        // Delivery, queueing and retry are left to MessageDispatcher.
	        MessageDispatcher.sendWiFiErrorLog(mContext, appName, packageVersion, ssid, bssid, mac, code, msg, body, rssi);
        } else {
        	Log.e("babelten-engine", "DradalorWiFiErrorLog ---> Error creating Error Log !");
        }
	}
	
	private void manageLoginSuccess(short reason, int id) {
		// Reports a successful login: clears stored connection errors for the connected access
		// point, marks the service as connected with the reason (-1) and netId, then sends the
		// login log.
		Log.d("babelten-engine","DradalorWISPRWifiLoginThread("+ssid+") ---> Login Success !");
		if (wm!=null){
				WifiInfo wifiInfo = wm.getConnectionInfo();
				if (wifiInfo!=null && wifiInfo.getSSID()!=null && wifiInfo.getBSSID()!=null){
					// Unlike manageLoginError, there is no length check on the SSID here; only
					// nulls are excluded.
					mContext.deleteWiFiConnectionLogs4SSID(wifiInfo.getSSID().replace("\"",""), wifiInfo.getBSSID());
				}
		}
		
		// netId is -1 when the network was already associated before the login, since no
		// configuration was touched then.
		this.mContext.setStateWifiConnected(reason, id);
		// Runs on this thread and blocks it for at least 5 seconds, up to 15 plus request time
		// when a retry is needed.
		sendDradalorLoginLog();
	}
	
	private void sendDradalorLoginLog() {
		Log.d("babelten-engine", "DradalorLoginLog ---> Preparing Login Log ..");
    	// Any exception, including one while reading the package version, skips the whole log
    	// without a retry.
    	try {
    			String packageVersion = mContext.getPackageManager().
	        	getPackageInfo(mContext.getPackageName(), 0).versionName;
	        	// The 5-second pause before reading connection details gives the newly logged-in
	        	// link time to settle.
	        	Thread.sleep(5000);
		        if ((wm!=null) && (wm.isWifiEnabled()) && (wm.getConnectionInfo()!=null)) {
			        WifiInfo netInfo = wm.getConnectionInfo();
			        // "NA" stands in when the connected SSID is unknown; the quotes from getSSID
			        // are stripped.
			        String ssid = "NA";
			        if (netInfo!=null && netInfo.getSSID()!=null)
			        	ssid = netInfo.getSSID().replace("\"", "");
				    
			        String mac = netInfo.getMacAddress();
			        String bssid = netInfo.getBSSID();
			        
			        // Becomes, for example, "Dradalor-Roaming/<type>" when the roaming database
			        // has an entry for the target SSID.
			        String wifiReturnType = "Dradalor-Roaming";
			        String version ="1.0";
			        
			        String appName = mContext.getString(R.string.app_name_bb10)+"-"+packageVersion;
			        String type = "LOGIN";
			        long timestamp = System.currentTimeMillis();
			        
			        double lat = 0.0d, lon = 0.0d;
			        double speed = 0.0d;
			        // Coordinates stay 0.0 when the service has no location; speed is always sent
			        // as 0.
			        if (MainService.updatedLocation!=null) {
			        	lat = MainService.updatedLocation.getLatitude();
			        	lon = MainService.updatedLocation.getLongitude();
			        }
			        //TODO recuperare l'SSID dall'oggetto dedicato
			        RoamingNetworksDataSource roamingNetworksDataSource = new RoamingNetworksDataSource(mContext);
					// The data source is opened and closed around a single lookup keyed by the
					// target SSID, not the connected one.
					roamingNetworksDataSource.open();
					RoamingPartnerSSIDDescriptor rnDescr = roamingNetworksDataSource.getRoamingNetworkDescriptorBySSID(this.ssid);
					if (rnDescr!=null)
					{
						wifiReturnType += "/"+rnDescr.getType();
					}
					roamingNetworksDataSource.close();
			        
			        LogHeader header = new LogHeader( appName, version, lat, lon, speed, timestamp, type);
			        LoginLogPayload payload = new LoginLogPayload(wifiReturnType, ssid, bssid, mac);
			        
			        // The checksum ties the payload to its header timestamp: MD5 of
			        // LogDescriptor.checksumCode, "#", and the timestamp in milliseconds.
			        LogDescriptor logDescr = new LogDescriptor(header, payload, generateMD5Checksum(LogDescriptor.checksumCode+"#"+header.getTimestamp()));
			
			        Gson gson = new Gson(); 
		        	boolean error = false;
			        try {
			        	Log.d("babelten-engine", "DradalorLoginLog ---> Sending Log : "+ gson.toJson(logDescr));
		        		RESTRequest request = new RESTRequest("https://hub.example/v1/api/log.php");
						request.isMethodPOST(true);
						// The whole JSON document is sent as a single parameter with an empty
						// name.
						request.addParameter("", gson.toJson(logDescr));
						RESTResponse result = RESTRequestExecutor.completeExecute(request);
						Log.d("babelten-engine", "DradalorLoginLog ---> Log Respose: "+result.getBody());
			        } catch (Exception e) {
			        	Log.e("babelten-engine", "DradalorLoginLog ---> Error Sending Login Log (First Attempt): "+e.getLocalizedMessage());
			        	//Sleep and retry to send it
			        	error = true;
			        }
			        // Exactly one retry, after a 10-second pause, and only when the first send
			        // threw; a non-error reply body is not checked.
			        if(error){
			        	Log.d("babelten-engine", "DradalorLoginLog ---> Sleep Before Sending Log ...");
			        	try {
			        		// Sleeping here also delays the return of manageLoginSuccess and
			        		// therefore of run.
			        		Thread.sleep(10000);
			        		
			        		Log.d("babelten-engine", "DradalorLoginLog ---> Sending Log : "+ gson.toJson(logDescr));
			        		RESTRequest request = new RESTRequest("https://hub.example/v1/api/log.php");
							request.isMethodPOST(true);
							request.addParameter("", gson.toJson(logDescr));
							RESTResponse result = RESTRequestExecutor.completeExecute(request);
							Log.d("babelten-engine", "DradalorLoginLog ---> Log Respose: "+result.getBody());
			        	} catch (Exception e) {
			        		e.printStackTrace();
			        		Log.e("babelten-engine", "DradalorLoginLog ---> Error Sending Login Log: "+e.getLocalizedMessage());	
			        	}			        	
			        }

		        } else {
		        	Log.e("babelten-engine", "DradalorLoginLog ---> Error creating login Log !");
		        }
		    } catch (Exception e) {
		        	Log.e("babelten-engine", "DradalorLoginLog ---> Exception creating login Log ! : "+e.getLocalizedMessage());	
		    }
	}

	/**
	 * Returns the lowercase hex MD5 of the string, or null if hashing fails.
	 */
	private static String generateMD5Checksum(String baseString){
        
        String returnValue = null;
        
        try {
                // Create MD5 Hash
                MessageDigest digest = java.security.MessageDigest
                                .getInstance("MD5");
                
                // Bytes come from the platform default charset.
                digest.update(baseString.getBytes(), 0, baseString.length());
                
                // Signum 1 makes the digest read as a non-negative number, so formatting never
                // adds a minus sign.
                BigInteger bi = new BigInteger(1, digest.digest());
                
                // Padded with leading zeros to the 32 hex characters of an MD5 digest.
                returnValue = String.format("%032x", bi);

                
        } catch (Exception e) {
                e.printStackTrace();
        }
        
        // Always 32 characters when not null.
        return returnValue;
}
	
	/**
	 * Listens for network-state broadcasts while associateWiFiNetwork waits and wakes it, either
	 * when the target SSID is connected with an IP or after 12 broadcasts without one. It runs on
	 * the thread that delivers broadcasts and shares correct_associated with the waiting thread
	 * through the outer object's monitor.
	 */
	class NewWifiStateBroadcastReceiver extends BroadcastReceiver{
		/**
		 * Counts broadcasts that did not show the target network; the wake-up comes when it is
		 * already above 10, so on the 12th such broadcast.
		 */
		public int intentCount = 0;
		public boolean registered = false;
		
		/**
		 * Each broadcast re-reads the connection info from WifiManager rather than trusting the
		 * intent, so the check is the same one associateWiFiNetwork uses.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("babelten-engine","NewWifiStateBroadcastReceiver Intent: "+intent);

			// Locking the outer object is what makes notify legal and makes correct_associated
			// visible to the waiting thread.
			synchronized (FreeHotspotWISPRWifiLoginThread.this) {
				WifiInfo wi = FreeHotspotWISPRWifiLoginThread.this.wm.getConnectionInfo();
				if (wi != null) {
					Log.d("babelten-engine","NewWifiStateBroadcastReceiver: "+wi.getSSID());
					Log.d("babelten-engine","NewWifiStateBroadcastReceiver: "+wi.getIpAddress());
					Log.d("babelten-engine","NewWifiStateBroadcastReceiver: Candidate SSID"+ssid);
				}
				else {
					Log.d("babelten-engine","NewWifiStateBroadcastReceiver: wi NULL !");
				}
			
				// Same test as in associateWiFiNetwork: quoted SSID equals the target and the IP
				// is non-zero.
				if(wi!=null && wi.getSSID()!=null && wi.getSSID().length() > 0 && wi.getSSID().replace("\"", "").equals(ssid) && wi.getIpAddress() != 0) {
					FreeHotspotWISPRWifiLoginThread.this.correct_associated = true;
					FreeHotspotWISPRWifiLoginThread.this.notify();   	
				}else if (intentCount++>10) {
					FreeHotspotWISPRWifiLoginThread.this.notify();
				}
			}		
		}
	}
}
