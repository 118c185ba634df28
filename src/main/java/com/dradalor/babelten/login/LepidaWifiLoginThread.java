/*
 * Runs a captive-portal Wi-Fi login for one open SSID as a Runnable. It first checks the
 * credentials, then makes sure the device is associated with the target SSID. To do that it reuses
 * or adds a WifiConfiguration and waits for a network-state broadcast. If no internet is
 * reachable, it POSTs username, password, IP and MAC to the login endpoint and reads a JSON code.
 * Every outcome ends in manageLoginSuccess or manageLoginError, which update MainService and send
 * a remote log. The worker and the inner receiver share this object's monitor and
 * correct_associated; netId and old_assoc_state decide whether failure paths undo the network this
 * thread enabled.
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
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;

public class LepidaWifiLoginThread implements Runnable {

    /**
     * Disconnect reasons handed to mainService.setStateWifiDisconnected and, as the numeric code,
     * to the remote error log.
     */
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
    //------------------------------------------------------------------------------------------------------------------------
    public static final short GW_AUTHENTICATION_FAILED = 512;
    public static final short GW_AUTHENTICATION_TIMED_OUT = 511;
    /**
     * Login type label for this gateway variant.
     */
    public static final String LOGIN_TYPE = "LepidaWISPR";

    //------------------------------------------------------------------------------------------------------------------------
    public static final String DRADALOR_WIFI_CONNECTED_ACTION = "wifi_connected";
    public static final String DRADALOR_WIFI_CONNECTION_ERROR_ACTION = "wifi_connection_error";
    //------------------------------------------------------------------------------------------------------------------------

    private MainService mainService;

    /**
     * Used for every association step and for reading SSID, BSSID, IP and MAC at report time.
     */
    private WifiManager wm;

    private ConnectivityManager cm;
    private String ssid;
    private String username;
    private String password;


    /**
     * Set to true by the association step or by the receiver; the shown code never sets it back to
     * false, so only a fresh instance starts unassociated.
     */
    private boolean correct_associated = false;
    /**
     * True when the device was already on the target SSID with an IP before this run; failure
     * paths then leave that connection untouched instead of disabling it.
     */
    private boolean old_assoc_state;
    /**
     * Highest priority among all configured networks, so that a newly added config can be placed
     * one above it.
     */
    private int highestPriority;
    /**
     * Network id of the reused or added config; -1 means none was found or added, and the failure
     * paths only disable the network when it is above -1.
     */
    private int netId;
    /**
     * Guards against registering the state receiver twice; cleared after each unregister.
     */
    private boolean isReceiverRegistered = false;

    /**
     * The host and port come from the system property babelten.lepida.address with a built-in
     * default and are read once, when the class loads.
     */
    private static final String LEPIDA_LOGIN_URL = "https://" + System.getProperty("babelten.lepida.address", "203.0.113.10:7871") + "/lepida/login";
    /**
     * Stored after a successful login so that a later logout can target the same gateway.
     */
    private static final String LEPIDA_LOGOUT_URL = "https://" + System.getProperty("babelten.lepida.address", "203.0.113.10:7871") + "/lepida/logout";

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static int CODE_AUT_LOGIN_SUCCESS = 50;
    public static int CODE_AUT_LOGIN_FAILURE = 60;
    public static int CODE_AUT_ALREADY_CONNECTED = 70;

    /**
     * Values of the "code" field in the gateway's JSON reply. loginProcedure treats only 100 and
     * CODE_AUT_ALREADY_CONNECTED (70) as logged in; every other value is a failure.
     */
    public static int CODE_LOGIN_SUCCESS = 100;


    /**
     * Gateway error codes; none is compared on its own, so any of them ends in
     * HTTP_CONNECTION_FAILED with the number in the message.
     */
    public static int CODE_UNKNOWN_ERROR = 300;
    public static int CODE_INVALID_QUERYSTRING = 301;
    public static int CODE_EMPTY_CREDENTIALS = 302;
    public static int CODE_ALREDY_LOGGEDOUT = 303;
    public static int CODE_PROCEDURE_ERROR = 304;
    public static int CODE_LOCATION_DENYED = 305;
    public static int CODE_ACCESS_FAILURE = 306;
    public static int CODE_NOT_ACTIVE = 307;
    public static int CODE_ZERO_TIME = 308;
    public static int CODE_UNAUTHORIZE = 309;

    ////////////////////////////////////////////////////////////////////////////////////////////////


    public LepidaWifiLoginThread(String ssid, String strUsername, String strPassword, MainService ms) {

        // Services are fetched from the given MainService, which serves as the Context for later
        // receiver registration and logging.
        cm = (ConnectivityManager) ms.getSystemService(Context.CONNECTIVITY_SERVICE);
        wm = (WifiManager) ms.getSystemService(Context.WIFI_SERVICE);

        mainService = ms;
        username = strUsername ;
        password = strPassword ;
        this.ssid = ssid;
    }


    @Override
    public void run() {
        // The whole flow runs on the calling thread and blocks: up to 20 s waiting for
        // association, a 5 s sleep, and a 10 s sleep when the login log needs a retry. It belongs
        // on a background thread.
        loginProcedure();
    }

    /**
     * Login procedure.
     */

    private void loginProcedure() {

        try {

            Log.d("babelten-engine", "LepidaWifiLoginThread: networkPreference: " + cm.getNetworkPreference());
            Log.d("babelten-engine", "LepidaWifiLoginThread: SSID: " + ssid);

            // A false result means verifyUserCredential has already reported the specific error
            // once; this branch then reports again with ILLEGAL_CREDENTIALS.
            if (!verifyUserCredential()) {

                manageLoginError(ILLEGAL_CREDENTIALS, ILLEGAL_CREDENTIALS, "LepidaWifiLoginThread " + "ILLEGAL_CREDENTIALS");

            } else {

                // Sets correct_associated, netId and old_assoc_state, which every branch below
                // reads.
                associateWiFiNetwork();

                if (!correct_associated) {

                    Log.e("babelten-engine", "LepidaWifiLoginThread: login fallito, impossibile associare rete wifi. Ssid: " + ssid);
                    Log.d("babelten-engine", "LepidaWifiLoginThread: associazione fallita\n");

                    // Undo only what this thread did: the network is disabled and dropped when the
                    // device was not already on it and a config id exists.
                    if (!old_assoc_state && (netId > -1)) {
                        wm.disableNetwork(netId);
                        wm.disconnect();
                    }

                    manageLoginError(INTERFACE_CONNECTION_ERROR, INTERFACE_CONNECTION_ERROR, "LepidaWifiLoginThread " + "INTERFACE_CONNECTION_ERROR");

                } else {


                    Log.d("babelten-engine", "LepidaWifiLoginThread: rete associata\n");
                    Log.d("babelten-engine", "LepidaWifiLoginThread: network preference: " + cm.getNetworkPreference());
                    // Checks connectivity before sending credentials; if the internet is already
                    // reachable, the user counts as logged in and no POST is sent.
                    ConnectivityResponse connectivityResponse = ConnectivityChecker.isConnectivityAvailable(null, null);

                    if (connectivityResponse.isConnectivityAvailable()) {

                        Log.d("babelten-engine", "LepidaWifiLoginThread: Login: login success, user is logged-in.");

                        // Reason -1 together with the chosen netId is what marks success for
                        // MainService.
                        manageLoginSuccess((short) -1, netId);

                    } else {

                        Log.d("babelten-engine", "LepidaWifiLoginThread: Connectivity Not Available\n");


                        // Without connection info there is no IP or MAC to send, so the login
                        // cannot be built.
                        if ((wm == null) || (wm.getConnectionInfo() == null)) {

                            Log.d("babelten-engine", "LepidaWifiLoginThread: Login ERROR WiFi Connection Info NULL !");

                            if (!old_assoc_state && (netId > -1)) {
                                wm.disableNetwork(netId);
                                wm.disconnect();
                            }

                            manageLoginError(INTERFACE_CONNECTION_ERROR, INTERFACE_CONNECTION_ERROR, "LepidaWifiLoginThread: Connection Info Null !");

                        } else {

                            // WifiInfo stores the IPv4 address as an int; intToAddr turns it into
                            // dotted form for the form body.
                            String ipAddress = intToAddr(wm.getConnectionInfo().getIpAddress());
                            String macAddress = wm.getConnectionInfo().getMacAddress();

                            Log.d("babelten-engine", "LepidaWifiLoginThread: Client IP Address: " + ipAddress);
                            Log.d("babelten-engine", "LepidaWifiLoginThread: Client MAC Address: " + macAddress);

                            // Building Login POST body
                            String loginPostBody = "";
                            // Username and password are URL-encoded (for example "a b&c" becomes
                            // "a+b%26c") so they cannot break the &-separated form. IP and MAC are
                            // added as they are.
                            loginPostBody += "username=" + URLEncoder.encode(username, "UTF-8") + "&";
                            loginPostBody += "password=" + URLEncoder.encode(password, "UTF-8") + "&";
                            loginPostBody += "ip=" + ipAddress + "&";
                            loginPostBody += "mac=" + macAddress;

                            // Build the LoginRequest.
                            RESTRequest lepidaLoginRequest = new RESTRequest(LEPIDA_LOGIN_URL);
                            // Certificate checking stays on for the HTTPS login call.
                            lepidaLoginRequest.setCertificateVerificationActive(true);
                            lepidaLoginRequest.isMethodPOST(true);
                            // The whole encoded form string is added as a single parameter with an
                            // empty name.
                            lepidaLoginRequest.addParameter("", loginPostBody);

                            //Perform actual Login.
                            RESTResponse response = RESTRequestExecutor.completeExecute(lepidaLoginRequest);

                            Log.d("babelten-engine", "LepidaWifiLoginThread: Login Response: " + response.getBody());

                            // Parsing Response Body for get Error Code and Error Message
                            JsonParser parser = new JsonParser();
                            // A reply that is not a JSON object, or one without "code" or "msg",
                            // throws here. The outer catch turns that into HTTP_CONNECTION_FAILED.
                            JsonObject jsonObj = (JsonObject) parser.parse(response.getBody());

                            int code = jsonObj.get("code").getAsInt();
                            String msg = jsonObj.get("msg").getAsString();

                            Log.d("babelten-engine", "LepidaWifiLoginThread: Login Response Code: " + code);
                            Log.d("babelten-engine", "LepidaWifiLoginThread: Login Response MSG: " + msg);


                            // "Already connected" (70) counts as success just like a fresh login
                            // (100).
                            if (code == CODE_LOGIN_SUCCESS || code == CODE_AUT_ALREADY_CONNECTED) {

                                Log.d("babelten-engine", "LepidaWifiLoginThread: CODE_LOGIN_SUCCESS");



                                // The logout URL is kept both in runtime options and in persistent
                                // preferences, so a logout still works after a restart.
                                BabelTenOptions.setUrlGatewayLogout(LEPIDA_LOGOUT_URL);

                                // Saves in application preferences the last logout url
                                WiFiNetworkPreferencesManager.storeLastLogoutUrl(mainService, LEPIDA_LOGOUT_URL);

                                // User is logged-in
                                manageLoginSuccess((short) -1, netId);


                            } else {

                                Log.d("babelten-engine", "LepidaWifiLoginThread: Login ERROR: " + msg);

                                if (!old_assoc_state && (netId > -1)) {
                                    wm.disableNetwork(netId);
                                    wm.disconnect();
                                }

                                // Every gateway error maps to the same reason; only the message
                                // keeps the server's code, for example "LOGIN ERROR (309)".
                                manageLoginError(HTTP_CONNECTION_FAILED, HTTP_CONNECTION_FAILED, "LepidaWifiLoginThread: LOGIN ERROR (" + code + ")");
                            }

                        }

                    }

                }
            }


        } catch (Exception ex) {

            // Catches encoding, REST and JSON failures alike, undoes association under the same
            // rule as above, and reports HTTP_CONNECTION_FAILED.
            Log.e("babelten-engine", "Login: caught exception (" + ex.getMessage() + "), exit.");

            if (!old_assoc_state && (netId > -1)) {
                wm.disableNetwork(netId);
                wm.disconnect();
            }

            manageLoginError(HTTP_CONNECTION_FAILED, HTTP_CONNECTION_FAILED, "LepidaWifiLoginThread: LOGIN EXCEPTION !");
        }
    }


    /**
     * Accepts only credentials that are both non-empty and at most 100 characters each. For
     * example, an empty password gives EMPTY_CREDENTIALS and a 101-character username gives
     * ILLEGAL_CREDENTIALS. The error is reported here before false is returned.
     */
    private boolean verifyUserCredential() {
        boolean result = false;

        if ((username.length() == 0) || (password.length() == 0)) {
            Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: Empty credentials, exit.");
            manageLoginError(EMPTY_CREDENTIALS, EMPTY_CREDENTIALS, "EMPTY_CREDENTIALS");
        } else {
            if ((username.length() > 100) || (password.length() > 100)) {
                Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: Error Credential Length");
                manageLoginError(ILLEGAL_CREDENTIALS, ILLEGAL_CREDENTIALS, "ILLEGAL_CREDENTIALS");

            } else {
                result = true;
            }
        }

        return result;
    }


    /**
     * Checks if phone is already connected to an ssid, if not it will try to associate it.
     */

    private void associateWiFiNetwork() {
        try {
            boolean res;


            // Reset on every call, so values from an earlier run never leak into this one.
            netId = -1;
            highestPriority = -1;
            old_assoc_state = false;

            WifiInfo wi;

            wi = wm.getConnectionInfo();

            // Association is needed when there is no info or SSID, when the current SSID with
            // quotes stripped differs from ssid (for example "\"Net\"" matches Net), or when no IP
            // has been assigned yet (0).
            if ((wi == null) || (wi.getSSID() == null) || (wi.getSSID().length() <= 0) || (!((wi.getSSID().replace("\"", "")).equals(ssid))) || (wi.getIpAddress() == 0)) {
                List<WifiConfiguration> wcl = wm.getConfiguredNetworks();

                for (WifiConfiguration wc : wcl) {

                    if (wc.SSID != null) {

                        // Configured SSIDs are stored inside double quotes, so the target is
                        // quoted before comparing.
                        if (wc.SSID.equals("\"" + ssid + "\"")) {

                            // Only an open config (KeyMgmt.NONE) is reused; a secured config with
                            // the same SSID is ignored. If several match, the last one in the list
                            // wins.
                            if (!wc.allowedKeyManagement.isEmpty()) {
                                if (wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
                                    netId = wc.networkId;
                                    Log.d("babelten-engine", "WifiConfiguration.KeyMgmt.NONE, netId: " + netId);
                                }
                            }
                        }
                    }

                    // The priority scan covers every configured network, not only matching ones.
                    if (wc.priority > highestPriority) {
                        highestPriority = wc.priority;
                    }
                }

                NewWifiStateBroadcastReceiver nwsBr = new NewWifiStateBroadcastReceiver();

                nwsBr.intentCount = 0;

                // wait() and the receiver's notify() both need this monitor. The receiver blocks
                // here until wait() releases it, so it cannot signal before the worker is ready.
                synchronized (this) {

                    try {
                        if (!isReceiverRegistered) {
                            mainService.registerReceiver(nwsBr, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                            isReceiverRegistered = true;
                        }
                    }catch(Exception ex){
                        Log.e("babelten-engine", "DradalorWISPRWifiLoginThread ---> " + ex.getLocalizedMessage());
                    }

                    if (netId > -1) {
                        // Passing true as the second argument asks Android to disable the other
                        // networks so this one is chosen.
                        res = wm.enableNetwork(netId, true);
                        Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: netId > -1: netId = " + netId);
                        Log.d("babelten-engine","DradalorWISPRWifiLoginThread: enableNetwork result: " + res);
                    } else {
                        // No reusable open config exists, so an open one is created with a
                        // priority one above the highest; for example, a maximum of 5 gives 6.
                        WifiConfiguration wc = new WifiConfiguration();
                        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        wc.SSID = "\"" + ssid + "\"";
                        wc.priority = highestPriority + 1;
                        netId = wm.addNetwork(wc);
                        Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: enableNetwork: " + wm.enableNetwork(netId, true));
                    }

                    // Association is asynchronous, so this immediate check succeeds only if the
                    // device is already connected and has an IP.
                    WifiInfo wi1 = wm.getConnectionInfo();

                    if ((wi1 != null) && (wi1.getSSID() != null) && (wi1.getSSID().length() > 0) && (wi1.getSSID().replace("\"","").equals(ssid)) && (wi1.getIpAddress() != 0)) {

                        correct_associated = true;

                        Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: correct_associated = true\n");

                        nwsBr.registered = false;
                        try {
                            mainService.unregisterReceiver(nwsBr);
                        } catch (Exception ex) {
                            Log.e("babelten-engine", ex.getLocalizedMessage());
                        }

                        isReceiverRegistered = false;

                    } else {

                        // A reconnect is triggered and the thread waits. It is woken when the
                        // receiver sees the target SSID with an IP, after enough non-matching
                        // broadcasts, or after 20 s.
                        wm.reconnect();

                        Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: reconnect\n");

                        try {
                            // wait() releases the monitor while blocked. Success is not re-checked
                            // here; the caller reads correct_associated, which the receiver may
                            // have set.
                            wait(20000);

                            try {
                                mainService.unregisterReceiver(nwsBr);
                            } catch (Exception ex) {
                                Log.e("babelten-engine", ex.getLocalizedMessage());
                            }

                            isReceiverRegistered = false;

                            Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: risvegliato dopo attesa associazione\n");
                            Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: risvegliato dopo attesa associazione\n");

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }


                    }

                }

            } else {

                // Already on the target SSID with an IP, so no config is touched, and
                // old_assoc_state keeps failure paths from disabling this existing connection.
                correct_associated = true;
                old_assoc_state = true;

                Log.d("babelten-engine", "Network Already Associated !");
            }


        } catch (Exception e) {
            // Any failure is swallowed here. correct_associated keeps its value, so the caller
            // reports INTERFACE_CONNECTION_ERROR unless the device is associated.
            e.printStackTrace();
        }

    }


    /**
     * Checks whether the logged-in URL is reachable without redirects over the current WiFi connection.
     */

    private boolean checkWiFiAlreadyConnected() {
        // Returns true only when a plain GET to the "available if logged in" URL answers 200 over
        // an enabled Wi-Fi connection that has an SSID.
        boolean result = false;

        if ((wm != null) && wm.isWifiEnabled() && (wm.getConnectionInfo() != null) && (wm.getConnectionInfo().getSSID() != null) && (wm.getConnectionInfo().getSSID().length() > 0)) {

            Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: Checking WiFi Already Connected ...");

            try {
                URL myURL = new URL(BabelTenOptions.getUrlAvailableIfLoggedin());
                HttpURLConnection httpConn = (HttpURLConnection) myURL.openConnection();
                httpConn.setRequestMethod("GET");
                // Redirects are not followed, so a captive-portal redirect shows up as 3xx and
                // counts as not logged in rather than being followed to the portal page.
                httpConn.setInstanceFollowRedirects(false);
                // Network failures and timeouts (5 s connect, 10 s read) throw, are caught below,
                // and leave the result false.
                httpConn.setConnectTimeout(5000);
                httpConn.setReadTimeout(10000);
                httpConn.connect();

                int httpResCode = httpConn.getResponseCode();

                Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: checkAlreadyConnected: httpResCode: " + httpResCode);

                if ((httpResCode >= 300) && (httpResCode < 400)) {
                    httpConn.disconnect();
                } else if (httpResCode == 200) {
                    httpConn.disconnect();
                    Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: checkAlreadyConnected: already logged-in, exit.");
                    result = true;
                } else {
                    httpConn.disconnect();
                    Log.d("babelten-engine", "DradalorWISPRWifiLoginThread: checkAlreadyConnected: connection failed, exit.");
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }


    /**
     * An inner class, so it reads ssid and wm and sets correct_associated on the enclosing object.
     */
    class NewWifiStateBroadcastReceiver extends BroadcastReceiver {

        /**
         * Number of non-matching broadcasts seen; it is reset to 0 before registration.
         */
        public int intentCount = 0;
        public boolean registered = false;


        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("babelten-engine", "NewWifiStateBroadcastReceiver Intent: " + intent);

            // notify() is only legal while holding the outer object's monitor, which is the one
            // the worker waits on.
            synchronized (LepidaWifiLoginThread.this) {

                WifiInfo wi;

                wi = wm.getConnectionInfo();



                if( wi != null)
                {
                    Log.d("babelten-engine", "NewWifiStateBroadcastReceiver: " + wi.getSSID());
                    Log.d("babelten-engine", "NewWifiStateBroadcastReceiver: " + wi.getIpAddress());

                    Log.d("babelten-engine", "NewWifiStateBroadcastReceiver: Candidate SSID" + ssid);

                }else
                {
                    Log.d("babelten-engine", "NewWifiStateBroadcastReceiver: wi NULL !");
                }


                // Same match rule as in associateWiFiNetwork: SSID with quotes stripped equals
                // ssid and an IP is assigned.
                if ((wi != null) && (wi.getSSID() != null) && (wi.getSSID().length() > 0) && (wi.getSSID().replace("\"","").equals(ssid)) && (wi.getIpAddress() != 0)) {
                    correct_associated = true;
                    LepidaWifiLoginThread.this.notify();
                } else {
                    // Post-increment compares the old value, so broadcasts 1 to 11 (old values 0
                    // to 10) are tolerated and the 12th non-matching one wakes the worker; later
                    // ones notify again.
                    if (intentCount++ > 10) {
                        LepidaWifiLoginThread.this.notify();
                    }
                }

            }

        }
    }


    /**
     * Methods that behave as the login of the user failed.
     * It signals its failure to mainService object and creates an error log with diagnostic information.
     */

    private void manageLoginError(short reason, int code, String msg) {

        // Records the failure in three places: a per-SSID/BSSID error entry, MainService state,
        // and a remote error log.
        Log.d("babelten-engine", "DradalorLogin(" + ssid + ") ---> Login Failure !");

        if (wm != null) {

            WifiInfo wifiInfo = wm.getConnectionInfo();

            // The error entry is only written when both SSID and BSSID are known; the quotes
            // around the SSID are stripped first.
            if ((wifiInfo != null) && (wifiInfo.getSSID() != null) && (wifiInfo.getSSID().length() > 0) && (wifiInfo.getBSSID() != null)) {
                mainService.addWiFiConnectionErrorLog(wifiInfo.getSSID().replace("\"", ""), wifiInfo.getBSSID());
            }
        }

        mainService.setStateWifiDisconnected(reason);


        // Code and message go to the remote log with an empty body.
        sendDradalorWiFiErrorLog(code, msg, "");


    }


    /**
     * Builds the WiFi error log and hands it to the MessageDispatcher.
     */

    private void sendDradalorWiFiErrorLog(int code, String msg, String body) {

        Log.d("babelten-engine", "DradalorWiFiErrorLog ---> Preparing Error Log ..");

        // Fallback version used when the package lookup fails.
        String versionName = "2.0";


        // Checking App Version Name ..
        try {
            versionName = mainService.getPackageManager().getPackageInfo(mainService.getPackageName(), 0).versionName;
        } catch (Exception ex) {

            Log.e("babelten-engine", "Error Getting Version Number: " + ex.getLocalizedMessage());
        }

        // No error log is sent when Wi-Fi is off or has no connection info; only a local log line
        // is written.
        if ((wm != null) && wm.isWifiEnabled() && (wm.getConnectionInfo() != null)) {

            WifiInfo netInfo = wm.getConnectionInfo();

            // The target SSID is reported rather than the connected one, so the log names the
            // network the login was for.
            String ssid = this.ssid;
            String macAddr = netInfo.getMacAddress();

            String bssid = "";
            // With no selected SSID in MainService, BSSID stays empty and RSSI stays -1000.
            double rssi = -1000;

            if (MainService.selectedSsid != null) {

                bssid = MainService.selectedSsid.getBssid();
                rssi = MainService.selectedSsid.getRssi();
            }


            String appName = this.mainService.getString(R.string.app_name_bb10) + "-" + versionName;


            MessageDispatcher.sendWiFiErrorLog(this.mainService, appName, versionName, ssid, bssid, macAddr, code, msg, body, rssi);

        } else {
            Log.e("babelten-engine", "DradalorWiFiErrorLog ---> Error creating Error Log !");
        }
    }


    /**
     * Both callers pass reason -1. Clears stored connection errors for the current SSID/BSSID,
     * marks MainService connected with the network id, and then sends the login log synchronously,
     * including its sleeps.
     */
    private void manageLoginSuccess(short reason, int id) {
        // Inform MainService (GUI)

        Log.d("babelten-engine", "DradalorLogin(" + ssid + ") ---> Login Success !");

        if (wm != null) {

            WifiInfo wifiInfo = wm.getConnectionInfo();

            // Unlike the error path, an empty SSID is not rejected here; only null SSID or BSSID
            // skip the cleanup.
            if ((wifiInfo != null) && (wifiInfo.getSSID() != null) && (wifiInfo.getBSSID() != null)) {
                mainService.deleteWiFiConnectionLogs4SSID(wifiInfo.getSSID().replace("\"",""), wifiInfo.getBSSID());
            }
        }

        mainService.setStateWifiConnected(reason, id);

        sendDradalorLoginLog();
    }

    /**
     * Produces and sends log to Roaming RESTful web service informing of an authenticated user login.
     */
    private void sendDradalorLoginLog() {

        Log.d("babelten-engine", "DradalorLoginLog ---> Preparing Login Log ..");


        // Checking App Version Name ..
        try {
            // A failed version lookup throws to the outer catch, so no login log is sent at all,
            // unlike the error log, which falls back to "2.0".
            String versionName = mainService.getPackageManager().getPackageInfo(mainService.getPackageName(), 0).versionName;

            // Waits 5 s after login before reading the connection info and sending the log.
            Thread.sleep(5000);

            if ((wm != null) && wm.isWifiEnabled() && (wm.getConnectionInfo() != null)) {

                WifiInfo netInfo = wm.getConnectionInfo();
                // "NA" is used when the connected SSID cannot be read; otherwise the quotes are
                // stripped.
                String ssid = "NA";

                if ((netInfo != null) && (netInfo.getSSID() != null)) {
                    ssid = netInfo.getSSID().replace("\"", "");
                }
                String macAddr = netInfo.getMacAddress();
                String bssid = netInfo.getBSSID();



                // When the roaming database knows the target SSID, its type is appended, giving
                // "Dradalor-Roaming/<type>".
                String wifiType = "Dradalor-Roaming";

                String version = "1.0";

                String appName = this.mainService.getString(R.string.app_name_bb10) + "-" + versionName;

                String type = "LOGIN";
                long timestamp = System.currentTimeMillis();


                // Latitude and longitude stay 0 without a known location; speed is always sent as
                // 0.
                double lat = 0, lng = 0, speed = 0;


                if (MainService.updatedLocation != null) {
                    lat = MainService.updatedLocation.getLatitude();
                    lng = MainService.updatedLocation.getLongitude();
                }


                // Dradalor Roaming Extra
                RoamingNetworksDataSource roamingNetworksDataSource = new RoamingNetworksDataSource(mainService);
                roamingNetworksDataSource.open();

                // Looked up by the target ssid field, not the local connected-SSID variable that
                // shadows it.
                RoamingPartnerSSIDDescriptor rnDescr = roamingNetworksDataSource.getRoamingNetworkDescriptorBySSID(this.ssid);

                if(rnDescr != null) {

                    wifiType += "/" +rnDescr.getType();
                }

                roamingNetworksDataSource.close();

                LogHeader header = new LogHeader(appName, version, lat, lng, speed, timestamp, type);
                LoginLogPayload payload = new LoginLogPayload(wifiType, ssid, bssid, macAddr);
                // The checksum is the MD5 of LogDescriptor.checksumCode, "#" and the header
                // timestamp; for timestamp 1000 the input ends in "#1000".
                LogDescriptor logDescr = new LogDescriptor(
                        header,
                        payload,
                        generateMD5Checksum(LogDescriptor.checksumCode + "#" + header.getTimestamp()));

                Gson gson = new Gson();
                // Only a thrown exception triggers the single retry after 10 s; a response with an
                // error body counts as sent.
                boolean error = false;

                try {

                    Log.d("babelten-engine", "DradalorLoginLog ---> Sending Log : " + gson.toJson(logDescr));

                    RESTRequest request = new RESTRequest("https://hub.example/babelten/v1/api/babelten.php");
                    request.isMethodPOST(true);
                    request.addParameter("", gson.toJson(logDescr));
                    RESTResponse result = RESTRequestExecutor.completeExecute(request);

                    Log.d("babelten-engine", "DradalorLoginLog ---> Log Respose: " + result.getBody());

                } catch (Exception e) {

                    error = true;

                    Log.e("babelten-engine", "DradalorLoginLog ---> Error Sending Login Log (First Attempt): " + e.getLocalizedMessage());
                }

                if (error) {
                    Log.d("babelten-engine", "DradalorLoginLog ---> Sleep Before Sending Log ...");

                    try {
                        Thread.sleep(10000);
                        Log.d("babelten-engine", "DradalorLoginLog ---> Sending Log : " + gson.toJson(logDescr));

                        RESTRequest request = new RESTRequest("https://hub.example/babelten/v1/api/babelten.php");
                        request.isMethodPOST(true);
                        request.addParameter("", gson.toJson(logDescr));
                        RESTResponse result = RESTRequestExecutor.completeExecute(request);

                        Log.d("babelten-engine", "DradalorLoginLog ---> Log Respose: " + result.getBody());


                    } catch (Exception e) {

                        e.printStackTrace();

                        Log.e("babelten-engine", "DradalorLoginLog ---> Error Sending Login Log: " + e.getLocalizedMessage());
                    }

                }


            } else {
                Log.e("babelten-engine", "DradalorLoginLog ---> Error creating login Log !");
            }
        } catch (Exception ex) {
            Log.e("babelten-engine", "DradalorLoginLog ---> Exception creating login Log ! : " + ex.getLocalizedMessage());
        }


    }

    /**
     * Returns the lowercase 32-digit hex MD5 of s, or null if hashing fails.
     */
    private static String generateMD5Checksum(String s) {

        // Create MD5 Hash
        String result = null;

        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(s.getBytes(), 0, s.length());
            // Signum 1 keeps the value positive; the format pads it to 32 hex digits. result stays
            // null if MD5 is unavailable.
            result = String.format("%032x", new BigInteger(1, m.digest()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private String intToAddr(int addr) {

        int a, b, c, d;

        a = (addr & 0xff);
        b = (addr >> 8) & 0xff;
        c = (addr >> 16) & 0xff;
        d = (addr >> 24) & 0xff;

        String ip;

        ip = String.valueOf(Integer.toString(a));
        ip += '.';
        ip += Integer.toString(b);
        ip += '.';
        ip += Integer.toString(c);
        ip += '.';
        ip += Integer.toString(d);

        return ip;
    }

}
