/*
 * Runs a foreground service that decides when to log in to or out of WiFi hotspots and when
 * cellular should be preferred, keeping the decision inputs in instance flags and the statuses in
 * static fields that getStatus reads. UI commands, credential and bandwidth broadcasts and
 * inhibition timer threads update flags such as wifiAvailable, goodWifiPower and the preference
 * modes, then call the synchronized processState. processState weighs those flags against
 * wifiStatus and wifiBusy and starts a login or logout worker thread through startWifiLogin or
 * startWifiLogout, picking the worker by the selected network's type. The setStateWifi and
 * setStateUmts methods record results, clear the busy flag, broadcast NEW_STATE and then either
 * re-run processState or pass an error reason to manageError. Per-network login errors,
 * IMSI-derived credentials, the latest location fix and a repeating bandwidth alarm are kept
 * alongside.
 */
package com.dradalor.babelten;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dradalor.babelten.login.FreeHotspotWISPRWifiLoginThread;
import com.dradalor.babelten.login.GenericWISPRWifiLoginThread;
import com.dradalor.babelten.login.DradalorTokenVerificationThread;
import com.dradalor.babelten.login.DradalorWISPRWifiLoginThread;
import com.dradalor.babelten.login.DradalorWISPRWifiLogoutThread;
import com.dradalor.babelten.login.DradalorWifiLoginThread;
import com.dradalor.babelten.login.DradalorWifiLogoutThread;
import com.dradalor.babelten.login.LepidaWiFiLogoutThread;
import com.dradalor.babelten.login.LepidaWifiLoginThread;
import com.dradalor.babelten.networkselection.CandidateNetworkDescriptor;
import com.dradalor.babelten.storage.DradalorLocationDataSource;
import com.dradalor.babelten.storage.RoamingNetworksDataSource;
import com.dradalor.babelten.storage.RoamingPartnerSSIDDescriptor;
import com.dradalor.babelten.storage.SSIDDescriptor;
import com.dradalor.babelten.storage.SSIDFriendManager;
import com.dradalor.babelten.storage.WiFiLocationLoginErrorLog;
import com.dradalor.bandwidth.service.AlarmReceiver;
import com.dradalor.bandwidth.service.BandwidthService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;

public class  MainService extends Service implements ServiceConnection,
		LocationListener {

	/**
	 * Status strings held in wifiStatus and umtsStatus. Most checks compare them with equals, but
	 * startInhibition and stopInhibition compare by reference, so those two must be given these
	 * constants themselves rather than equal strings.
	 */
	public static final String ACTIVATING = "AING";
	public static final String ACTIVE = "ACT";
	public static final String CONNECTED = "CON";
	public static final String CONNECTING = "CING";
	public static final String DISCONNECTED = "DIS";
	public static final String DISCONNECTING = "DING";
	public static final String DISABLED = "DISABLED";

	public static final int CHANGE_REQUEST = 1;
	public static final String NEW_CREDENTIAL_ACTION = "biz.dradalor.babelten.NEW_WIFI_CREDENTIALS";
	public static final String NEW_STATE = "biz.dradalor.babelten.NEW_STATE";
	public static final int STATE_REQUEST = 0;
	public static final String TAG = "babelten-engine";

	/**
	 * Command values carried in the "command" extra of MAIN_SERVICE_COMMAND_ACTION broadcasts;
	 * MainServiceCommandBroadcastReceiver matches the preference and auto-selection values with
	 * equals and calls the matching setter.
	 */
	public static String WIFI_PREFERRED = "wifi_preferred";
	public static String UMTS_PREFERRED = "umts_preferred";

	public static String AUTO_SELECTION_TRUE = "auto_selection_true";
	public static String AUTO_SELECTION_FALSE = "auto_selection_false";
	public static String DISCONNECT_ALL = "disconnect_all";

	public static String MAIN_SERVICE_COMMAND_ACTION = "main_service_command_action";
	// Only senders holding this signature permission (the app itself) reach the command receiver.
	public static final String MAIN_SERVICE_COMMAND_PERMISSION = "biz.dradalor.babelten.permission.MAIN_SERVICE_COMMAND";
	
	/**
	 * NEW_NET_ID is used by showBackgroundNotification and again by the cancel in onDestroy, so
	 * both places must keep using the same id.
	 */
	private final int NEW_NET_ID = 1234;
	private final int BACKGROUND_RUNNING = 1235;

	private BandwidthEvaluationBroadcastReceiver bandwidthEstimationReceiver = null;
	
	
	public static String BABELTEN_SERVICE_STOPPED = "com.dradalor.babelten.mainservicestopped";
	
	
	/**
	 * Static so isRunning and getInstance work without a service reference. onCreate sets both;
	 * onDestroy clears running, which processState and setStateWifiDisconnected then read to stop
	 * the service.
	 */
	private static boolean running = false;
	private static MainService mInstance = null;
	
	/**
	 * Weights of the three-tap power filter in setWifiPower, read from BabelTenOptions in
	 * onCreate.
	 */
	private double w1, w2, w3;
	/**
	 * Filter history: wifiFilteredPower is the newest output, wfp_1 and wfp_2 the two before it.
	 * onCreate seeds all three with the filtered-power threshold, and a clean WiFi disconnect
	 * resets wfp_1 and the output to -90.
	 */
	private double wfp_1, wfp_2, wifiFilteredPower;
	/**
	 * wifiLoTh decides goodWifiPower by comparison with the raw sample in setWifiPower; wifiPower
	 * holds the latest raw sample.
	 */
	private int wifiLoTh, wifiHiTh, wifiFiltTh,wifiPower;
	private Timer t;
	private File logFile = null;
	/**
	 * Static and shared by getStatus and the login and logout paths. Its type string picks which
	 * worker runs, and an empty SSID means no WiFi network is selected.
	 */
	public static CandidateNetworkDescriptor selectedSsid = new CandidateNetworkDescriptor();


	/**
	 * Extras can override the feature flags on any start request. Each lookup falls back to the
	 * field's current value, so a missing key leaves that flag unchanged. onCreate runs before the
	 * first start request and loads the flags from resources, so extras win over those defaults,
	 * but the bandwidth alarm and receiver are set up only in onCreate from the value it read.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.d(TAG, "MainService ---> onStartCommand()");

		if (intent != null && intent.getExtras() != null) {

			Log.d(TAG, "MainService ---> onStartCommand() new service configuration !");

			Bundle bundle = intent.getExtras();

			is_bandwidth_estimation_active = bundle.getBoolean("is_bandwidth_estimation_active", is_bandwidth_estimation_active);
			is_remote_logging_active = bundle.getBoolean("is_remote_logging_active", is_remote_logging_active);
			isImsiAuthActive = bundle.getBoolean("isImsiAuthActive", isImsiAuthActive);
			is_biz_check_active = bundle.getBoolean("is_biz_check_active", is_biz_check_active);
			isRemoteNetworkSelectionActive = bundle.getBoolean("isRemoteNetworkSelectionActive", isRemoteNetworkSelectionActive);

			Log.d(TAG, "MainService ---> onStartCommand is_bandwidth_estimation_active: " + is_bandwidth_estimation_active);
			Log.d(TAG, "MainService ---> onStartCommand is_remote_logging_active: " + is_remote_logging_active);
			Log.d(TAG, "MainService ---> onStartCommand isImsiAuthActive: " + isImsiAuthActive);
			Log.d(TAG, "MainService ---> onStartCommand is_biz_check_active: " + is_biz_check_active);
			Log.d(TAG, "MainService ---> onStartCommand isRemoteNetworkSelectionActive: " + isRemoteNetworkSelectionActive);
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Replaces the shared selectedSsid with the chosen network, even when it is the same one, and
	 * re-runs processState so a login or logout can start at once.
	 */
	public void setSelectedWifinetwork(CandidateNetworkDescriptor selectedWiFiNetwork) {
		
		Log.d(TAG, "MainService setSelectedWifinetwork selectedWiFiNetwork = " + selectedWiFiNetwork.getSsid() + ", selectedSsid = " + selectedSsid.getSsid());

		selectedSsid = selectedWiFiNetwork;
		// An empty SSID clears availability and marks WiFi DISCONNECTED without starting a logout.
		// Otherwise WiFi counts as available only when BabelTenOptions says no credentials are
		// needed; GeneralReceiver recomputes this when new credentials arrive.
		if (selectedWiFiNetwork.getSsid().equals("")) {
			wifiAvailable=false;
			wifiStatus = DISCONNECTED;
			Log.d(TAG, "MainService setSelectedWifinetwork wifiAvailable = " + wifiAvailable + ", wifiStatus = " + wifiStatus);

			processState();
		}
		else {
			/*
			 * Setting wifiAvailable parameter according to credentials
			 * requirement
			 */
			wifiAvailable = !BabelTenOptions.areCredentialsRequired();
			Log.d(TAG, "MainService setSelectedWifinetwork BabelTenOptions.areCredentialsRequired() = " + BabelTenOptions.areCredentialsRequired());


			processState();
		}

		// Tells listeners to re-read getStatus after the state above has been applied.
		Intent newStateIntent = new Intent(MainService.NEW_STATE);
		sendBroadcast(newStateIntent);
	}

	/**
	 * Does nothing when the operator name equals the current profile, so repeated calls with the
	 * same name neither change availability nor broadcast.
	 */
	public void setSelectedUmtsNetwork(String operatorName) {
		
		Log.d(TAG, "MainService  setSelectedUmtsNetwork: s = " + operatorName + ", selected3gProfile = " + selected3gProfile);

		if (!operatorName.equals(selected3gProfile)) {
			selected3gProfile = operatorName;
			
			
			// An empty name marks cellular unavailable and DISCONNECTED. Any other name marks it
			// available, and processState then decides whether to use it.
			if (operatorName.equals("")) {
				umtsAvailable=false;
				umtsStatus = DISCONNECTED;
				processState();
			} else {
				umtsAvailable=true;
				processState();
			}

			Intent newStateIntent = new Intent(MainService.NEW_STATE);
			sendBroadcast(newStateIntent);
		}
	}

	/**
	 * Reason -1 means a normal disconnect; any other value is an error code such as
	 * NO_CONNECTIVITY. wifiBusy is cleared before processState runs, so the finished operation
	 * does not block a new login.
	 */
	public void setStateWifiDisconnected(short reason) {
		wifiReason=reason;
		wifiStatus = DISCONNECTED;
		

		Intent newStateIntent = new Intent(MainService.NEW_STATE);
		sendBroadcast(newStateIntent);
		wifiBusy = false;
		
		
		if (reason != -1) {
			
			manageError(true, wifiStatus, reason);
			
			// When the service is already shutting down, an error report ends it: stopSelf plus a
			// direct onDestroy call, which with running false only sends the stop broadcast and
			// calls the base class.
			if (running == false) {
				stopSelf();
				onDestroy();
				
				sendBroadcast(new Intent().setAction(BABELTEN_SERVICE_STOPPED));

			}
		}
		else {
			// A clean disconnect resets the filter history to -90 and clears goodWifiPower. Auto
			// selection then waits to start a new login until setWifiPower reports a raw sample
			// above wifiLoTh.
			wfp_1 = -90;
			wifiFilteredPower = -90;
			goodWifiPower=false;
			
			processState();
		}
	}
	

	/**
	 * Stores the platform network id of the new connection. DradalorWifiLogoutThread receives
	 * wifiNetId when startWifiLogout runs for the DRADALOR_SSID and DRADALOR_SSID_REMOTE_LOGIN
	 * types.
	 */
	public void setStateWifiConnected(short reason, int id) {
		wifiReason = reason;
		wifiNetId = id;
		wifiStatus = ACTIVE;
		

		Intent newStateIntent = new Intent(MainService.NEW_STATE);
		sendBroadcast(newStateIntent);
		wifiBusy = false;
		
		
		if (reason != -1) {
			
			manageError(true, wifiStatus, reason);
		}
		else {
			
			processState();
			
		}
	}

	public void setStateUmtsConnected() {
		setStateUmtsConnected((short) -1);
	}

	/**
	 * The no-argument overloads pass -1, the value for success. Any other reason goes to
	 * manageError instead of processState.
	 */
	public void setStateUmtsConnected(short reason) {
		umtsStatus = ACTIVE;
		

		Intent newStateIntent = new Intent(MainService.NEW_STATE);
		sendBroadcast(newStateIntent);
		umtsBusy = false;

		if (reason != -1) {
			
			manageError(false, umtsStatus, reason);
		}
		else {
			
			processState();
		}
	}

	public void setStateUmtsDisconnected() {
		setStateUmtsDisconnected((short) -1);
	}

	public void setStateUmtsDisconnected(short reason) {
		umtsStatus = DISCONNECTED;
		

		Intent newStateIntent = new Intent(MainService.NEW_STATE);
		sendBroadcast(newStateIntent);
		umtsBusy = false;
		
		
		
		if (reason != -1) {
			
			manageError(false, umtsStatus, reason);
		} else
			processState();
	}

	/**
	 * Returns SSID, WiFi status, cellular profile and cellular status in that fixed order. It
	 * reads only static fields, so it can be called before the service exists, and the statuses
	 * then read DISCONNECTED.
	 */
	public static String[] getStatus() {
		return new String[] { selectedSsid.getSsid(), wifiStatus,
				selected3gProfile, umtsStatus };
	}

	public boolean isWifiPreferred() {
		return wifiPreferred;
	}

	/**
	 * Choosing WiFi clears the per-network error log, so earlier failed attempts stop counting
	 * against any hotspot, and it turns off the other modes. Passing false only drops the WiFi
	 * preference and leaves the other modes as they were.
	 */
	public void setWifiPreferred(boolean wish) {

		if (wish == true) {
			wifiConnectionErrorLog.clear();
			wifiPreferred = true;
			umtsPreferred = false;
			autoSelection = false;
			forceDisconnect = false;
			Log.i(TAG, "MainService: handling wifi connection");
			// If a login inhibition is pending, waking its thread is enough, because that thread
			// clears wifiLoginPrevented and calls processState itself. A pending cellular
			// disconnect inhibition is woken as well.
			if (wifiLoginPrevented) {
				stopInhibition(true, DISCONNECTED);
				if (cellularDisconnPrevented)
					stopInhibition(false, ACTIVE);
			} else
				processState();
		} else {
			wifiPreferred = false;
			Log.i(TAG, "MainService: handling wifi disconnection");
			processState();
		}
	}

	/**
	 * When WiFi is neither ACTIVE nor busy, disables every configured network so the platform does
	 * not join one by itself outside the login flow started by processState.
	 */
	public void checkAssociatingWifiNetworks() {
		if ((!wifiStatus.equals(ACTIVE) && !wifiBusy)) {

			// GET LIST OF CONFIGURED NETWORKS
			List<WifiConfiguration> wcl = wm.getConfiguredNetworks();

			// getConfiguredNetworks returns null while Wi-Fi is off, and then nothing is disabled.
			if (wcl != null)
			for (WifiConfiguration wc : wcl) {

				// DISABLE ALL CONFIGURED NETWORKDS
				wm.disableNetwork(wc.networkId);

			}
		}
	}

	public void checkConnectedWifiNetworks() {
		
		//Force disconnection if we don't want to use WIFI
		if (!wifiStatus.equals(ACTIVE) && !wifiBusy) {

			// GET LIST OF CONFIGURED NETWORKS
			List<WifiConfiguration> wcl = wm.getConfiguredNetworks();

			if (wcl != null)
			for (WifiConfiguration wc : wcl) {
				// DISABLE ALL CONFIGURED NETWORKDS
				wm.disableNetwork(wc.networkId);
			}
		}

		// The active network type is used only for the warning log below. A null
		// ConnectivityManager or no active network leaves it at -1.
		int netact = -1;

		if (cm == null || cm.getActiveNetworkInfo() == null) {

		} else {
			netact = cm.getActiveNetworkInfo().getType();
		}

		if (netact == ConnectivityManager.TYPE_WIFI) {
			Log.w(TAG, "cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI");
		}
	}

	/**
	 * Reports a lost WiFi interface through setStateWifiDisconnected, using the interface
	 * connection error code from FriendWifiLoginThread.
	 */
	public void checkDisconnectedWifiNetworks() {
		
		setStateWifiDisconnected(FriendWifiLoginThread.INTERFACE_CONNECTION_ERROR);
		
	}

	/**
	 * Moves ACTIVE or DISABLED WiFi to DISCONNECTED with NO_CONNECTIVITY, but only when no
	 * operation is in progress. This is one way out of DISABLED, a state that otherwise blocks
	 * every login and logout in processState.
	 */
	public void checkWifiLoggedOut() {
		
		if (wifiStatus.equals(ACTIVE) || wifiStatus.equals(DISABLED)) {
			
			if (!wifiBusy) {
				
				setStateWifiDisconnected(NO_CONNECTIVITY);
			}
		}
		
	}

	public void checkConnectedCellNet() {
		
		Log.d(TAG, "MainService Checking connected Cell Networks...");
		
		int netact=-1;
		
		
		// Set before setSelectedUmtsNetwork because that method returns early when the operator
		// name has not changed, which would otherwise leave umtsAvailable as it was.
		umtsAvailable=true;
		
		setSelectedUmtsNetwork(tm.getNetworkOperatorName());
		

		
		if (cm==null || cm.getActiveNetworkInfo() == null){
		}
		else{
			netact=cm.getActiveNetworkInfo().getType();
		}
		
		if (!umtsStatus.equals(ACTIVE))
			setStateUmtsConnected();
	}

	/**
	 * Does nothing while umtsBusy is set or the state is already DISCONNECTED.
	 */
	public void checkDisconnectedCellNet() {
		
		Log.d(TAG, "MainService Checking Disconnected Cell Networks...");
		
		if (!umtsStatus.equals(DISCONNECTED) && !umtsBusy){
			setStateUmtsDisconnected();
		}
	}

	private short wifiReason;
	/**
	 * Platform network id of the current WiFi connection; it stays -1 until setStateWifiConnected
	 * stores one.
	 */
	private int wifiNetId = -1;

	/**
	 * Each flag is true while a startInhibition timer thread runs, and processState skips the
	 * matching action while it is set. Each flag pairs with the lock in the same position below,
	 * which stopInhibition notifies to end the wait early.
	 */
	private boolean wifiLoginPrevented = false, wifiLogoutPrevented = false,
			cellularConnectionPrevented = false, cellularDisconnPrevented = false;
	private final Object loginInhibitionLock = new Object(), logoutInhibitionLock = new Object(),
			cellConnInhibitionLock = new Object(), cellDisconnInhibitionLock = new Object();
	private long lastErrorTime =0;
	private short lastErrorReason =-1;
	private short errorCount=0;
	private final int SHORT_INHIBITION_TIME=5000, LONG_INHIBITION_TIME=120000;
	private short MAX_CONSECUTIVE_ERROR=5;
	
	private Handler handler = new Handler();
	public static int LOGIN_ATTEMPTS_LIMIT = 3;
	/**
	 * Window of 20 * 60 * 1000 = 1,200,000 ms (20 minutes). After that, getLoginErrorCount4SSID
	 * drops a network's error entry.
	 */
	public static int LOGIN_ATTEMPTS_TIME_LIMIT = 20 * 60 * 1000;

	
	/**
	 * One entry per network, found through WiFiLocationLoginErrorLog equality. The add methods
	 * update an existing entry in place instead of adding a duplicate.
	 */
	private ArrayList<WiFiLocationLoginErrorLog> wifiConnectionErrorLog = new ArrayList<WiFiLocationLoginErrorLog>();

	private void manageError(boolean isWifi, String status,
			short reason) {
	}

	/**
	 * type true means WiFi and false cellular. State DISCONNECTED blocks connecting and ACTIVE
	 * blocks disconnecting. Each case sets its flag and starts a thread that waits on the matching
	 * lock for time milliseconds, then clears the flag and calls processState. A notify from
	 * stopInhibition ends the wait early with the same result. An interrupt logs and leaves the
	 * flag set.
	 */
	private void startInhibition(boolean type, String state, final int time) {
		if (type) { // case wifi
			if (state == DISCONNECTED) {
				wifiLoginPrevented = true;
				new Thread(new Runnable() {

					public void run() {
						synchronized (loginInhibitionLock) {
							try {
								// wait releases the lock while it waits, which lets stopInhibition
								// enter the same synchronized block to notify.
								loginInhibitionLock.wait(time);
								wifiLoginPrevented = false;
								processState();
							} catch (InterruptedException e) {
								Log.e(TAG, "startInhibition: innerclass waiting.");
								e.printStackTrace();
							}
						}
					}
				}).start();
			} else if (state == ACTIVE) {
				wifiLogoutPrevented = true;
				new Thread(new Runnable() {

					public void run() {
						synchronized (logoutInhibitionLock) {
							try {
								logoutInhibitionLock.wait(time);
								wifiLogoutPrevented = false;
								processState();
							} catch (InterruptedException e) {
								Log.e(TAG, "startInhibition: innerclass waiting.");
								e.printStackTrace();
							}
						}
					}
				}).start();
			}
		}
		if (!type) { // case umts
			if (state == DISCONNECTED) {
				cellularConnectionPrevented = true;
				new Thread(new Runnable() {

					public void run() {
						synchronized (cellConnInhibitionLock) {
							try {
								cellConnInhibitionLock.wait(time);
								cellularConnectionPrevented = false;
								processState();
							} catch (InterruptedException e) {
								Log.e(TAG, "startInhibition: innerclass waiting.");
								e.printStackTrace();
							}
						}
					}
				}).start();
			} else if (state == ACTIVE) {
				cellularDisconnPrevented = true;
				new Thread(new Runnable() {

					public void run() {
						synchronized (cellDisconnInhibitionLock) {
							try {
								cellDisconnInhibitionLock.wait(time);
								cellularDisconnPrevented = false;
								processState();
							} catch (InterruptedException e) {
								Log.e(TAG, "startInhibition: innerclass waiting.");
								e.printStackTrace();
							}
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Wakes one waiting inhibition thread for the given type and state. The woken thread, not this
	 * method, clears the flag and runs processState. If no thread is waiting, the notify has no
	 * effect.
	 */
	private void stopInhibition(boolean type, String state) {
	
		if (type) {
			if (state == DISCONNECTED) {

				synchronized (loginInhibitionLock) {
					loginInhibitionLock.notify();
				}

			} else if (state == ACTIVE) {

				synchronized (logoutInhibitionLock) {
					logoutInhibitionLock.notify();
				}

			}
		}
		if (!type) {

			if (state == DISCONNECTED) {

				synchronized (cellConnInhibitionLock) {
					cellConnInhibitionLock.notify();
				}

			} else if (state == ACTIVE) {

				synchronized (cellDisconnInhibitionLock) {
					cellDisconnInhibitionLock.notify();
				}

			}
		}
	}



	/**
	 * Cellular counterpart of setWifiPreferred. It ends a pending cellular connection inhibition
	 * and a WiFi logout inhibition so both can happen at once; otherwise it re-runs processState
	 * directly.
	 */
	public void setUmtsPreferred(boolean wish) {
		if (wish == true) {
			umtsPreferred = true;
			wifiPreferred = false;
			autoSelection = false;
			forceDisconnect = false;
			Log.i(TAG, "MainService: handling umts connection");
			if (cellularConnectionPrevented) {
				stopInhibition(false, DISCONNECTED);
				if (wifiLogoutPrevented)
					stopInhibition(true, ACTIVE);
			} else
				processState();
		} else {
			umtsPreferred = false;
			Log.i(TAG, "MainService: handling umts disconnection");
			processState();
		}
	}

	/**
	 * Sets forceDisconnect so processState logs WiFi out and takes its cellular disconnect branch.
	 * Passing false does nothing.
	 */
	public void disconnectAll(boolean wish) {
		if (wish == true) {
			umtsPreferred = false;
			wifiPreferred = false;
			autoSelection = false;
			forceDisconnect = true;
			Log.i(TAG, "MainService: handling all disconnection");
			if (wifiLogoutPrevented)
				stopInhibition(true, ACTIVE);
			if (cellularDisconnPrevented)
				stopInhibition(false, ACTIVE);
			// Right after a notify the flag is normally still set, because only the woken thread
			// clears it. So processState is called here only when no inhibition was pending, and
			// otherwise the woken thread calls it.
			if (!wifiLogoutPrevented && !cellularDisconnPrevented)
				processState();

		}
	}
	/**
	 * Decision inputs for processState: goodWifiPower comes from setWifiPower, and availability
	 * comes from the selection and credential paths. Through the setters, at most one of
	 * wifiPreferred, umtsPreferred, autoSelection and forceDisconnect is true at a time.
	 */
	private boolean goodWifiPower=false, wifiPreferred=false, umtsPreferred=false, autoSelection=true, wifiAvailable=false,umtsAvailable=false, forceDisconnect=false;
	public void setAutoSelection(boolean wish) {
		if (wish == true) {
			autoSelection = true;
			umtsPreferred = false;
			wifiPreferred = false;
			forceDisconnect = false;
			Log.i(TAG, "MainService: auto selection on");
			
			if (wifiLoginPrevented)
				stopInhibition(true, DISCONNECTED);
			if (cellularConnectionPrevented)
				stopInhibition(false, DISCONNECTED);
			if (!wifiLoginPrevented && !cellularConnectionPrevented)
				processState();

		} else {
			autoSelection = false;
			Log.i(TAG, "MainService: auto selection off");
			processState();
		}
	}

	public boolean isAutoSelection() {
		return autoSelection;
	}

	/**
	 * Takes a raw WiFi power sample, updates the filter and broadcasts the raw and filtered values
	 * with the NPL action.
	 */
	public void setWifiPower(int pow) {
		wifiPower = pow;
		
		// Weighted filter over the current sample and the last two filtered values
		wfp_2 = wfp_1;
		wfp_1 = wifiFilteredPower;
		// Example with weights 0.5, 0.3 and 0.2: last output -70, the one before -80, new sample
		// -60 gives 0.5*-60 + 0.3*-70 + 0.2*-80 = -67.
		wifiFilteredPower = w1 * pow + w2 * wfp_1 + w3 * wfp_2;

		Intent intent = new Intent("biz.dradalor.babelten.NPL");
		intent.putExtra("P", (short) wifiPower);
		intent.putExtra("FP", wifiFilteredPower);
		sendBroadcast(intent);

		// goodWifiPower follows the raw sample, not the filtered one. With wifiLoTh -80, a sample
		// of -80 is not good and -79 is.
		if (wifiPower > wifiLoTh) {
			goodWifiPower = true;
		} else {
			goodWifiPower = false;
		}
	}

	public boolean isWifiBusy() {
		return wifiBusy;
	}

	public static boolean isRunning() {
		return running;
	}

	/**
	 * getService is package-private, so only classes in this package can get the service from the
	 * binder returned by onBind.
	 */
	public class LocalBinder extends Binder {
		MainService getService() {
			return MainService.this;
		}
	}

	private NotificationManager notificatioMan = null;

	

	private CharSequence BGticker;
	private CharSequence BGcontentTitle;
	private CharSequence BGcontentText;

	/**
	 * Error reasons passed to the setState methods; any value other than -1 takes their error
	 * branch.
	 */
	public static final short NO_CONNECTIVITY = 1004;
	public static final short START_USING_FEATURE_ERROR = 1001;
	public static final short START_USING_FEATURE_APN_ERROR = 1006;
	public static final short UNABLE_TO_CONNECT = 1002;
	public static final short UNABLE_TO_DISCONNECT = 1003;
	public static final short UNABLE_TO_DISABLE_APN = 1005;

	private final IBinder mBinder = new LocalBinder();

	
	/**
	 * MyWriter that drops every string it is given.
	 */
	public class FakeWriter implements MyWriter {
		public void write(String str) {
		}
	}

	/**
	 * Prefixes each line with an unpadded day-month-year hour:minute:second:millisecond stamp and
	 * adds a trailing newline when one is missing.
	 */
	public class MyFileWriter extends FileWriter implements MyWriter {
		public MyFileWriter(File f) throws IOException {
			super(f);
		}

		public void write(String str) {
			Calendar calend = Calendar.getInstance();
			int month = calend.get(Calendar.MONTH) + 1;
			int day = calend.get(Calendar.DAY_OF_MONTH);
			// year % 2000 gives two digits only for years 2000 to 2099.
			int year = calend.get(Calendar.YEAR) % 2000;
			int hour = calend.get(Calendar.HOUR_OF_DAY);
			int minute = calend.get(Calendar.MINUTE);
			int sec = calend.get(Calendar.SECOND);
			int milsec = calend.get(Calendar.MILLISECOND);

			String augenblick = day + "-" + month + "-" + year + " " + hour
					+ ":" + minute + ":" + sec + ":" + milsec;

			if (!str.endsWith("\n")) {
				str += "\n";
			}
			// FileWriter.write throws IOException but MyWriter.write declares none, so a failure
			// is logged and that line is lost.
			try {
				super.write("[" + augenblick + "] " + str);
			} catch (IOException e) {
				Log.e(TAG, "writing file: " + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	public interface MyWriter {
		public void write(String str);
	}

	
	public String getWifiStatus() {
		return wifiStatus;
	}

	public static MainService getInstance() {
		return mInstance;
	}

	/**
	 * Static, so the status outlives a single service instance and getStatus can read it. The
	 * methods that change a status mostly follow the change with a NEW_STATE broadcast.
	 */
	private static String selected3gProfile = "", wifiStatus = DISCONNECTED,
			umtsStatus = DISCONNECTED;

	private ServiceConnection cellServiceConn=null,wifiServiceConnection=null;
	private GeneralReceiver bcrec=null;
	private ConnectivityManager cm=null;
	private WifiManager wm = null;
	private TelephonyManager tm = null;

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "MainService onBind");
		return mBinder;
	}

	/**
	 * Shows a dismissable notification under NEW_NET_ID using the texts loaded in onCreate. It
	 * needs onCreate to have run first, because notificatioMan and the BG texts are null before
	 * that.
	 */
	public void showBackgroundNotification() {
		Log.i(TAG, "MainService showBackgroundNotification");

		Notification notification = new Notification(getUiCustomizationManager().getNotificationIcon(), BGticker,
				System.currentTimeMillis());
		Context context = getApplicationContext();

		Intent notificationIntent = getUiCustomizationManager().getRunningServiceIntent(this);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(context, BGcontentTitle, BGcontentText,
				contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notificatioMan.notify(NEW_NET_ID, notification);

	}

	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "MainService onUnbind");
		return super.onUnbind(intent);
	}

	private final boolean wifiType = true;
	private final boolean umtsType = false;
	private boolean wifiBusy = false,umtsBusy = false;
	
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private static final int APP_STATUS_BAR_ICON_NOTIFICATION = 5555;
	private static final int MAIN_SERVICE_ID = 99999;

	/**
	 * Order matters here: running and mInstance are set first, and the flags, thresholds and
	 * filter seed are loaded before GeneralReceiver can call processState. startForeground comes
	 * last.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		
		Log.i(TAG, "MainService onCreate");
		running = true;
		mInstance = this;

		// Boolean.parseBoolean reads any value other than a case-insensitive "true" as false.
		is_bandwidth_estimation_active = Boolean.parseBoolean(getString(R.string.is_bandwidth_estimation_active));
		is_remote_logging_active = Boolean.parseBoolean(getString(R.string.is_remote_logging_active));
		isImsiAuthActive = Boolean.parseBoolean(getString(R.string.is_imsi_control_active));
		is_biz_check_active = Boolean.parseBoolean(getString(R.string.is_biz_check_active));
		
		notificatioMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		BGticker = this.getText(getUiCustomizationManager().getNotificationBgRunningTickerText());
		BGcontentTitle = this.getText(getUiCustomizationManager().getNotificationBgRunningTitleText());
		BGcontentText = this.getText(getUiCustomizationManager().getNotificationBgRunningContentText());

		cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		wm = (WifiManager) getSystemService(WIFI_SERVICE);
		tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// Expects at least three weights: index 0 weights the new sample, 1 the last output and 2
		// the output before it.
		double [] w123=BabelTenOptions.getEsaFilterWeights();
		w1=w123[0];
		w2=w123[1];
		w3=w123[2];
		wifiLoTh=BabelTenOptions.getLowWifiPowThreshold();
		wifiHiTh=BabelTenOptions.getHighWifiPowThreshold();
		wifiFiltTh=BabelTenOptions.getFilteredWifiPowThreshold();
		
		// Seeding the history with the threshold keeps the first filtered values near it instead
		// of starting from zero.
		wfp_1=wfp_2=wifiFilteredPower=BabelTenOptions.getFilteredWifiPowThreshold();

		wifiServiceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};

		cellServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};

		// Both helper services are bound with BIND_AUTO_CREATE, which starts them if needed and
		// keeps them alive while bound. onDestroy unbinds both with the same connection objects.
		Intent intent = new Intent(this, WiFiService.class);
		bindService(intent, wifiServiceConnection, Context.BIND_AUTO_CREATE);
		
		Intent cellularIntent = new Intent(this, CellularService.class);
		bindService(cellularIntent, cellServiceConn, Context.BIND_AUTO_CREATE);
		
		IntentFilter filter = new IntentFilter("biz.dradalor.babelten.NEW_WIFI_CREDENTIALS");
		bcrec = new GeneralReceiver();
		registerReceiver(bcrec, filter);

		registerMainServiceCommandReceiver();
		
		
		loadDradalorSSIDList();
		loadFriendSSIDList();
		
		startLocationListener();
		
		
		// Bandwidth Estimation Task
		if (is_bandwidth_estimation_active) {

		    // Bandwidth Service Scheduling
		    scheduleBandwidthPeriodicAlertMessage(2);

		    // Bandwidth Receiver Registration
		    registerBandwidthEstimationReceiver();
		}
		
		showStatusBarNotification();
		
		super.onCreate();
	}
	
	
	
	// BANDWIDTH ESTIMATION CONFIGURATIONS 
	public static boolean is_bandwidth_estimation_active = false;
	public static boolean is_remote_logging_active = false;
	public static boolean is_biz_check_active = false;
    
	public static boolean isImsiAuthActive = true;
	public static boolean isRemoteNetworkSelectionActive = false;
    
	/**
	 * The first alarm fires the given number of minutes from now (2 when called from onCreate),
	 * then every 600000 ms. RTC_WAKEUP wakes the device for it.
	 */
	private void scheduleBandwidthPeriodicAlertMessage(int minutes) {

		Log.d(TAG, "BandwidthService ---> Scheduling Alarm Message ...");
		
		Calendar cal = Calendar.getInstance();

		cal.add(Calendar.MINUTE, minutes);

		Intent intent = new Intent(this, AlarmReceiver.class);
		// The request code and AlarmReceiver intent must match those in
		// cancelBandwidthPeriodicAlertMessage, because AlarmManager.cancel removes only an alarm
		// whose PendingIntent is equal.
		PendingIntent sender = PendingIntent.getBroadcast(this, 192837,
		intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// scheduling interval = 10 min ==> 1000 * 60 * 10 = 600000
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
		600000, sender);
	}
	
	private void cancelBandwidthPeriodicAlertMessage() {

		Log.d(TAG, "BandwidthService ---> Canceling Alarm Message ...");
		
		Intent intent = new Intent(this, AlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 192837,
		intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(sender);
	}

	/**
	 * Opens the location database, replaces dradalorSSIDList with its SSID list and closes it.
	 * getDradalorSSIDList calls this on every read.
	 */
	public void loadDradalorSSIDList(){
		
		DradalorLocationDataSource datasource = new DradalorLocationDataSource(this);
		datasource.open();
		dradalorSSIDList = datasource.getSSIDList();
		datasource.close();

	}


	/**
	 * Returns 0 when the database cannot be read, so callers cannot tell an empty table from a
	 * failure.
	 */
	public int getStoredDradalorSSIDListCount(){

		int ret = 0;
		try{
			DradalorLocationDataSource datasource = new DradalorLocationDataSource(this);
			datasource.open();

			ret = datasource.getSSIDCount();

			datasource.close();

		}catch(Exception e){
			Log.e(TAG, "Error Accessing Database: " + e.getLocalizedMessage());
		}

		return ret;
	}

	
	/**
	 * If reading fails, the previous friendSSIDList is kept and the error is logged.
	 */
	public void loadFriendSSIDList(){
		
		SSIDFriendManager ssidFriendManager = new SSIDFriendManager(this);
		
		try{
			friendSSIDList = ssidFriendManager.readSSIDList();
		}
		catch(Exception e){
			Log.e(TAG, "Error Reading FriendWiFiList: " + e.getLocalizedMessage());
		}
	}
	
	
	/**
	 * Makes the service foreground with an ongoing, non-clearable notification under
	 * MAIN_SERVICE_ID. A failure is only logged, and the service keeps running as an ordinary
	 * background service.
	 */
	private void showStatusBarNotification() {
	
		try{
			
			// The creation of a notification via notification manager
			Notification notification = new Notification(getUiCustomizationManager().getNotificationIcon(), getString(R.string.app_name_bb10), System.currentTimeMillis());
			
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			
			Intent notificationIntent = getUiCustomizationManager().getRunningServiceIntent(this);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 1, notificationIntent, 0);
			
			notification.setLatestEventInfo(this, getString(R.string.app_name_bb10), "Running", contentIntent);
	        
	        startForeground(MAIN_SERVICE_ID, notification);
		}
		catch(Exception e){
			Log.e(TAG, "showStatusBarNotification Exception:" + e.getLocalizedMessage());
		}
	}

	private void cancelStatusBarApplicationIcon() {
		stopForeground(true);
	}

	/**
	 * Stops BandwidthService only when its receiver was registered, which happens only when
	 * bandwidth estimation was active in onCreate.
	 */
	private void stopBandwidthMonitoring(){
		// Stopping Bandwidth Service 
		if(bandwidthEstimationReceiver!=null){
	
			unRegisterBandwidthEstimationReceiver();
			
			Log.d(TAG, "Stopping BandwidthService ...");
			
			Intent intent = new Intent(this, BandwidthService.class);
			stopService(intent);		
		}
	}
	
	
	/**
	 * The null check keeps a second call from registering a second receiver.
	 */
	private void registerBandwidthEstimationReceiver() {
		
		if (bandwidthEstimationReceiver == null) {
			
			Log.d(TAG, "Registering Bandwidth Estimation Receiver ...");
			
			IntentFilter intfil = new IntentFilter();
	
			intfil.addAction(BandwidthService.BANDWIDTH_ESTIMATION_ACTION);
			
			bandwidthEstimationReceiver = new BandwidthEvaluationBroadcastReceiver();
			registerReceiver(bandwidthEstimationReceiver, intfil);
		}
		
	}   
	
	private void unRegisterBandwidthEstimationReceiver() {
		
		if (bandwidthEstimationReceiver != null) {
			Log.d(TAG, "UnRegistering Bandwidth Estimation Receiver ...");
			unregisterReceiver(bandwidthEstimationReceiver);
		}
		
	}   
	
	/**
	 * The null check keeps repeated calls from registering twice. No handler is passed, so
	 * onReceive runs on the main thread.
	 */
	private void registerMainServiceCommandReceiver() {
		
		if (mainServiceCommandReceiver == null) {
			
			Log.d(TAG, "Registering Bandwidth Estimation Receiver ...");
			
			IntentFilter intfil = new IntentFilter();
	
			intfil.addAction(MAIN_SERVICE_COMMAND_ACTION);
			
			mainServiceCommandReceiver = new MainServiceCommandBroadcastReceiver();
			registerReceiver(mainServiceCommandReceiver, intfil, MAIN_SERVICE_COMMAND_PERMISSION, null);
		}
		
	}
	
	private void unRegisterMainServiceCommandReceiver() {
		
		if (mainServiceCommandReceiver != null) {
			Log.d(TAG, "UnRegistering Bandwidth Estimation Receiver ...");
			unregisterReceiver(mainServiceCommandReceiver);
		}
		
	}
	
	private MainServiceCommandBroadcastReceiver mainServiceCommandReceiver = null;
	
	/**
	 * The running flag makes this safe to reach more than once: processState and
	 * setStateWifiDisconnected call it directly after stopSelf, and the platform calls it as well.
	 */
	@Override
	public void onDestroy() {
		if (running) {
			try{
				Log.d(TAG, "MainService ---> onDestroy()");

				unbindService(cellServiceConn);
				unbindService(wifiServiceConnection);
				unregisterReceiver(bcrec);
				notificatioMan.cancel(NEW_NET_ID);
				cm.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
						"enableHIPRI");
				// running is cleared before startWifiLogout so that, when the logout completes,
				// setStateWifiDisconnected and processState see the service as stopping and send
				// BABELTEN_SERVICE_STOPPED.
				running = false;
				
				
				stopLocationListener();
				// the listener's pending restart (onLocationChanged) must not outlive the service
				handler.removeCallbacksAndMessages(null);
				
				cancelBandwidthPeriodicAlertMessage();
				stopBandwidthMonitoring();
				
				cancelStatusBarApplicationIcon();
				
				unRegisterMainServiceCommandReceiver();
				
				// A DISABLED interface has nothing to log out of, so the stop broadcast is sent
				// here; otherwise the logout path sends it.
				if (!wifiStatus.equals(DISABLED)) {
					startWifiLogout();
				} else {

					sendBroadcast(new Intent().setAction(BABELTEN_SERVICE_STOPPED));
				}
			}catch(Exception e){
				Log.e(TAG, "MainService ---> onDestroy Exception: " + e.getLocalizedMessage());

				sendBroadcast(new Intent().setAction(BABELTEN_SERVICE_STOPPED));
				
				super.onDestroy();
			}
		}
		else{
	
			sendBroadcast(new Intent().setAction(BABELTEN_SERVICE_STOPPED));
			
			super.onDestroy();
		}
	}

	private LocationManager locationManager;

	/**
	 * Seeds updatedLocation with the newer of the last known GPS and network fixes, then asks both
	 * providers for updates with no minimum time or distance. When both fixes carry the same time,
	 * neither branch assigns and updatedLocation keeps its value.
	 */
	private void startLocationListener(){
		Log.d(TAG, "Starting Location Listener ...");
		
		if (locationManager == null)
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (locationManager != null) {
			
			Location gpsUpdatedLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location networkUpdatedLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	
			if (gpsUpdatedLocation != null && (networkUpdatedLocation == null || gpsUpdatedLocation.getTime() > networkUpdatedLocation.getTime()))
				updatedLocation = gpsUpdatedLocation;
	
			if (networkUpdatedLocation != null && (gpsUpdatedLocation == null || networkUpdatedLocation.getTime() > gpsUpdatedLocation.getTime()))
				updatedLocation = networkUpdatedLocation;
			
			Log.d(TAG, "Requesting Location Updates ...");
			
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		}
	}

	private void stopLocationListener(){
		Log.d(TAG, "Stop Location Listener !");
		
		if (locationManager != null)
			locationManager.removeUpdates(this);
	}
	
	public static Location updatedLocation = null;
	
	
	/**
	 * Stores every non-null fix. Once a fix is accurate to 4000 m or better, updates stop and are
	 * restarted after 10 * 60 * 1000 = 600000 ms.
	 */
	@Override
	public void onLocationChanged(Location location) {

		Log.d(TAG, "Location Changed: " + location.getTime() + " Accuracy: " + location.getAccuracy());
		
		if (location != null){
			
			Log.d(TAG, "Location Changed: Updating Location");
			
			updatedLocation = location;
		}
		
		if (location != null && location.getAccuracy() <= 4000) {
			
			Log.d(TAG, "Location Changed: Stopping Location Listener");
			
			stopLocationListener();
			
			// The handler was created on the thread that built the service, so the restart runs
			// there; onDestroy removes any pending restart.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					startLocationListener();
				}
			}, 10 * 60 * 1000); //Restart Update Location ...
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d(TAG, "Location: onProviderDisabled");

	}

	@Override
	public void onProviderEnabled(String provider) {

		Log.d(TAG, "Location: onProviderEnabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

		Log.d(TAG, "Location: onStatusChanged");
	}


	/**
	 * Returns whether location should replace currentBestLocation. Example: a fix 90 s newer with
	 * accuracy 150 m against 50 m has delta 100. It is not more accurate, it is less accurate, and
	 * it is not above 200, so it wins only if both fixes come from the same provider.
	 */
	protected boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		boolean rightValue;
		if (currentBestLocation == null) {
			// A new location is always better than no location
			rightValue = true;
		} else {

			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// TWO_MINUTES is 120000 ms; a time gap beyond it in either direction decides the
			// result before accuracy is checked.
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location,
			// use the new location
			// because the user has likely moved
			// If the new location is more than two minutes older, it must be
			// worse
			if (isSignificantlyNewer) {
				rightValue = true;

			} else if (isSignificantlyOlder) {
				rightValue = false;
			}
			else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				// The accuracy difference is truncated to int, so a difference under 1 m counts as
				// equal.
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(
						location.getProvider(),
						currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness
				// and accuracy
				if (isMoreAccurate) {
					rightValue = true;
				} else if (isNewer && !isLessAccurate) {
					rightValue = true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					rightValue = true;
				} else {
					rightValue = false;
				}
			}
		}
		return rightValue;
	}

	/**
	 * Null-safe comparison: two null providers count as the same.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	public short getWifiReason() {
		return wifiReason;
	}

	public void setWifiReason(short wifiReason) {
		this.wifiReason = wifiReason;
	}
	
	public ArrayList<SSIDDescriptor> getDradalorSSIDList() {
		
		Log.d(TAG, "Loading SSID List from database ...");
		loadDradalorSSIDList();
		
		return dradalorSSIDList;
	}
	
	public void setDradalorSSIDList(
			ArrayList<SSIDDescriptor> dradalorSSIDList) {
		this.dradalorSSIDList = dradalorSSIDList;
	}

	public ArrayList<SSIDDescriptor> getFriendSSIDList() {
		
		loadFriendSSIDList();
		
		return friendSSIDList;
	}
	
	
	
	public void setFriendSSIDList(
			ArrayList<SSIDDescriptor> friendSSIDList) {
		this.friendSSIDList = friendSSIDList;
	}

	private ArrayList<SSIDDescriptor> dradalorSSIDList = new ArrayList<SSIDDescriptor>();
	private ArrayList<SSIDDescriptor> friendSSIDList = new ArrayList<SSIDDescriptor>();

	
	/**
	 * The probe carries count and time 0, so whether it matches depends on how
	 * WiFiLocationLoginErrorLog.equals compares entries.
	 */
	public void deleteWiFiConnectionLogs4SSID(String ssid, String bssid) {
		
		WiFiLocationLoginErrorLog tempLog = new WiFiLocationLoginErrorLog(ssid, bssid, 0, 0);
		
		wifiConnectionErrorLog.remove(tempLog);
	}
	
	
	/**
	 * Records one more failed login: an existing entry has its count incremented, and a new entry
	 * starts at 1 with the current time.
	 */
	public void addWiFiConnectionErrorLog(String ssid, String bssid) {

		WiFiLocationLoginErrorLog log = new WiFiLocationLoginErrorLog(ssid,
				bssid, 1, System.currentTimeMillis());

		int index = wifiConnectionErrorLog.indexOf(log);

		if (index >= 0) {
			WiFiLocationLoginErrorLog storedLog = wifiConnectionErrorLog
					.get(index);
			storedLog.incrementErrorCount();
		} else {
			wifiConnectionErrorLog.add(log);
		}

	}
	
	/**
	 * Works like addWiFiConnectionErrorLog but overwrites the count. A new entry is stamped with
	 * the current time.
	 */
	public void addWiFiConnectionErrorLogWithCount(String ssid, String bssid, int count) {
		
		WiFiLocationLoginErrorLog log = new WiFiLocationLoginErrorLog(ssid,
				bssid, count, System.currentTimeMillis());
		
		int index = wifiConnectionErrorLog.indexOf(log);

		if (index >= 0) {
			WiFiLocationLoginErrorLog storedLog = wifiConnectionErrorLog
					.get(index);
			storedLog.setCount(count);
		} else {
			wifiConnectionErrorLog.add(log);
		}
		
	}
	
	/**
	 * Gives the network count 3, which equals the initial LOGIN_ATTEMPTS_LIMIT.
	 * BandwidthEvaluationBroadcastReceiver calls this after a bandwidth handover, and an existing
	 * entry only has setCount called on it.
	 */
	public void addWiFiBandwidthErrorLog(String ssid, String bssid) {
		
		// Max Number Of Trials ...
		WiFiLocationLoginErrorLog log = new WiFiLocationLoginErrorLog(ssid,
				bssid, 3, System.currentTimeMillis());

		int index = wifiConnectionErrorLog.indexOf(log);

		if (index >= 0) {
			WiFiLocationLoginErrorLog storedLog = wifiConnectionErrorLog
					.get(index);
			storedLog.setCount(3);
		} else {
			wifiConnectionErrorLog.add(log);
		}

	}
	
	/**
	 * Returns the live error count for the network, or 0 when there is no entry or the entry is
	 * stale. Example: an entry stamped 25 minutes ago gives a period of 1,500,000 ms, which is at
	 * least LOGIN_ATTEMPTS_TIME_LIMIT, so it is deleted and 0 is returned. At 10 minutes its count
	 * is returned.
	 */
	public int getLoginErrorCount4SSID(String ssid, String bssid) {

		int result = 0;

		WiFiLocationLoginErrorLog tempLog = new WiFiLocationLoginErrorLog(ssid,
				bssid, 0, 0);

		int index = wifiConnectionErrorLog.indexOf(tempLog);

		if (index != -1) {
			WiFiLocationLoginErrorLog storedLog = wifiConnectionErrorLog
					.get(index);

			long period = System.currentTimeMillis() - storedLog.getTimestamp();

			Log.d(TAG, "SSID: " + ssid + " Error Log Period: " + period);
			
			if (period >= LOGIN_ATTEMPTS_TIME_LIMIT)
				deleteWiFiConnectionLogs4SSID(ssid, bssid);
			else
				result = storedLog.getCount();

		}

		return result;
	}

	public String getPassword() {
		return password;
	}

	public String getAccountName() {
		return accountName;
	}

	private boolean credentialsRequired=false;

	/**
	 * Handles NEW_CREDENTIAL_ACTION. It re-reads whether credentials are still required, marks
	 * WiFi available when they are not, broadcasts NEW_STATE and lets processState start a login.
	 */
	private class GeneralReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "MainService GeneralReceiver: new credentials bc ricevuto");

			wifiAvailable = !BabelTenOptions.areCredentialsRequired();

			Intent newStateIntent = new Intent(MainService.NEW_STATE);
			sendBroadcast(newStateIntent);
			processState();
		}
	}

	private String imsi;
	/**
	 * The central decision step. It is synchronized so that callers on different threads, such as
	 * receivers on the main thread and inhibition timer threads, run it one at a time;
	 * startWifiLogin locks the same service object.
	 */
	synchronized public void processState() {
		if(BabelTenOptions.isDebugActive)
			Log.d(TAG, "MainService ---> processState(" + System.currentTimeMillis() + ";" + wifiAvailable + ";" + wifiStatus + ")");
			
		// Runs first so that a WiFi radio switched off becomes DISABLED before any branch below
		// tests wifiStatus.
		wiFiIntStatusChanged();

		// When the service is stopping, this stops it and sends the stop broadcast, and the checks
		// below are still evaluated in this call.
		if (!running) {
		
			stopSelf();
			onDestroy();
			
			sendBroadcast(new Intent().setAction(BABELTEN_SERVICE_STOPPED));
		}

		// Login requires WiFi that is idle, not ACTIVE, available and not inhibited, with either
		// good power under auto selection or an explicit WiFi preference. The HIPRI mobile route
		// is released first, and a DISABLED interface never starts a login. Example: autoSelection
		// and goodWifiPower true with status DISCONNECTED starts a login; with goodWifiPower false
		// it waits for the next strong sample.
		if (!wifiBusy && !wifiStatus.equals(ACTIVE) && wifiAvailable
				&& (goodWifiPower && autoSelection || wifiPreferred)
				&& !wifiLoginPrevented) {

			cm.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
					"enableHIPRI");

			if (!wifiStatus.equals(DISABLED)) {
				Log.d(TAG, "MainService ---> Starting WiFI Login ---> WiFi STATUS: " + wifiStatus);
				startWifiLogin();
			}
		}
		
		
		// Cellular activation case: cellular idle and DISCONNECTED while WiFi is not ACTIVE, and
		// either cellular preferred, or auto selection with WiFi unavailable, or WiFi weak and
		// idle. It only logs here.
		if (!cellularConnectionPrevented && umtsAvailable && !umtsBusy
				&& umtsStatus.equals(DISCONNECTED)
				&& !wifiStatus.equals(ACTIVE)
				&& (umtsPreferred || (autoSelection && (!wifiAvailable || (!goodWifiPower	&& wifiAvailable && !wifiBusy))))) {

			Log.d(TAG, "MainService  processState activateUmts");

		}

		// Logout requires WiFi that is idle, not DISCONNECTED, available and not logout-inhibited,
		// and then one of three cases: weak power under auto selection, cellular preferred, or
		// everything forced off. A CONNECTING status would also pass, but wifiBusy is true while a
		// login runs.
		if (!wifiLogoutPrevented
				&& !wifiBusy
				&& !wifiStatus.equals(DISCONNECTED)
				&& wifiAvailable
				&& ((!goodWifiPower && autoSelection)
						|| (umtsPreferred) || forceDisconnect)) {

			Log.d(TAG, "MainService --->   processState startWifiLogout");

			Log.d(TAG, "MainService  processState startWifiLogout");
			
			if (!wifiStatus.equals(DISABLED)) {
				
				Log.d(TAG, "Starting WiFI Logout ---> WiFi STATUS: " + wifiStatus);
				
				startWifiLogout();
			}

		}

		
		// Cellular deactivation cases, checked only when cellular is up and idle: strong ACTIVE
		// WiFi under auto selection, ACTIVE WiFi while WiFi is preferred, or a forced disconnect.
		// Each case only logs.
		if (!cellularDisconnPrevented && !umtsBusy && umtsAvailable && !umtsStatus.equals(DISCONNECTED)) {

			if (autoSelection && !wifiBusy && wifiAvailable	&& wifiStatus.equals(ACTIVE) && goodWifiPower) {

				Log.d(TAG, "MainService processState deactivateUmts");

			}
			
			else if (wifiAvailable && wifiPreferred && !wifiBusy && wifiStatus.equals(ACTIVE)) {
				Log.d(TAG, "MainService processState deactivateUmts");

			} else if (forceDisconnect){
				Log.d(TAG, "MainService processState deactivateUmts");
			}

		}
	}

	/**
	 * Reports the radio state from WifiManager, which can be true even while no network is
	 * connected.
	 */
	private static boolean isWifiEnabled(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		return wifi.isWifiEnabled();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.i(TAG, "MainService onServiceConnected: " + service + " "
				+ name.getClassName());
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.i(TAG, "MainService onServiceDisconnected: " + name);
	}

	/**
	 * A one-way switch into DISABLED when the radio is off; nothing here leaves DISABLED when the
	 * radio comes back on.
	 */
	public void wiFiIntStatusChanged() {
		boolean isWiFiEnabled = isWifiEnabled(this
				.getApplicationContext());

		if (!isWiFiEnabled && !wifiStatus.equals(DISABLED)) {

			Log.w(TAG, "MainService ---> wiFiIntStatusChanged Interface Disconnected !");
			
			goodWifiPower = false;
			wifiStatus = DISABLED;
			Intent newStateIntent = new Intent(MainService.NEW_STATE);
			sendBroadcast(newStateIntent);
			
		}
	}

	private String accountName = null, password = null;

	/**
	 * Clears both credentials first, so they stay null when IMSI authentication is off, the SIM is
	 * absent or the subscriber id is unavailable. The login branches in startWifiLogin test them
	 * before starting a worker.
	 */
	public void loadAccountInformation() {
		Log.d(TAG, "MainService ---> Checking App Account ...");

		accountName = null;
		password = null;

		if (!isImsiAuthActive) {
			Log.d(TAG, "Account--> Standard Authentication");
		} else {
			Log.d(TAG, "MainService ---> IMSI Authentication");

			// Check SIM State
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

			if (telephonyManager != null
					&& telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {

				String subscriberId = telephonyManager.getSubscriberId();
				if (subscriberId != null) {

					imsi = subscriberId;

					Log.d(TAG, "SIM Subscriber Id [IMSI for GSM] acquired");

					// Password = SHA of the IMSI interleaved with its reverse,
					// Account = "zr" + IMSI
					
					String s1=imsi ;
					
					// Example: IMSI "123" reversed is "321", and pairing the characters gives
					// "132231", which is then hashed.
					String s2 = new StringBuffer(s1).reverse().toString();
					StringBuilder sb = new StringBuilder();

					for (int i = 0; i < s1.length() && i < s2.length(); i++) {
						sb.append(s1.charAt(i)).append(s2.charAt(i));
					}

					String result = sb.toString();

					password = generateSHAPassword(result);
					accountName = "zr" + imsi;
					credentialsRequired = false;
				}
			}
		}
	}

	/**
	 * The standard algorithm name "SHA" selects SHA-1, which gives 20 bytes and so 40 lowercase
	 * hex characters. Returns null if the digest cannot be computed.
	 */
	public String generateSHAPassword(String myPassword) {
		try {
			// Create MessageDigest object for SHA
			MessageDigest md = MessageDigest
					.getInstance("SHA");

			// Update input string in message digest
			md.update(myPassword.getBytes());

			byte byteData[] = md.digest();

			// convert the byte to hex format
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				// Adding 0x100 forces three hex digits before the leading 1 is dropped: byte 0x0a
				// gives 266, then "10a", then "0a", which keeps the zero padding.
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16)
						.substring(1));
			}

			return sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	
	// All the administrative actions during wifi login
	private synchronized void startWifiLogin() {
		// Picks a login worker by the selected network's type; the type checks are separate ifs,
		// so only the branches whose constant equals that type run. Each started worker is
		// followed by wifiBusy = true and CONNECTING, which keep processState from starting
		// another login until a setStateWifi method clears wifiBusy.
		Log.d(TAG, "startWifiLogin() ---> wifiStatus: " + wifiStatus);

		if (selectedSsid != null)
		 Log.d(TAG, "startWifiLogin(" + selectedSsid.getType() + "," + selectedSsid.getSsid() + "," + getLoginErrorCount4SSID(selectedSsid.getSsid(), selectedSsid.getBssid()) + ")");

		if (selectedSsid.getType().equals(SSIDDescriptor.DRADALOR_SSID)) {
			// PerfomWifiConnection to the Dradalor Network
			loadAccountInformation();
			if (accountName != null || password != null) {
				new Thread(new DradalorWifiLoginThread(
						selectedSsid.getSsid(), accountName, password, this))
						.start();

				wifiBusy = true;
				wifiStatus = CONNECTING;

				Intent newStateIntent = new Intent(MainService.NEW_STATE);
				sendBroadcast(newStateIntent);
			}
		}

		/*
		 * Wifi network able to redirect the user to the Dradalor login
		 * procedure ...
		 */
		if (selectedSsid.getType().equals(SSIDDescriptor.DRADALOR_SSID_REMOTE_LOGIN)) {

			Log.d(TAG, "startWifiLogin() ---> DRADALOR_SSID_REMOTE_LOGIN");			
			
			String ssid = selectedSsid.getSsid();
			String token = selectedSsid.getToken();

			String tokenVerificationUrl = selectedSsid.getTokenVerificationUrl();
			String logoutUrl = selectedSsid.getLogoutUrl();
			String macAddress = selectedSsid.getDeviceMacAddressVerification();
			
			int gatewayRespCode = selectedSsid.getGatewayRemoteLoginRespCode();

			// A token older than 60000 ms (one minute) falls back to the standard credential
			// login, so a token stamped 90 s ago does. A fresh token is verified only when all
			// five strings are present; otherwise nothing starts and WiFi stays idle.
			long tokenTimestamp = selectedSsid.getTokenTimestamp();
			
			Log.d(TAG, "startWifiLogin() ---> ssid: " + ssid);
			Log.d(TAG, "startWifiLogin() ---> token: " + (token != null ? "[set]" : "null"));
			Log.d(TAG, "startWifiLogin() ---> tokenVerificationUrl: " + tokenVerificationUrl);
			Log.d(TAG, "startWifiLogin() ---> logoutUrl: " + logoutUrl);
			Log.d(TAG, "startWifiLogin() ---> macAddress: " + macAddress);
			Log.d(TAG, "startWifiLogin() ---> tokenTimestamp: " + tokenTimestamp);
			
			//Provo l'autenticazione standard se il token è scaduto
			if ( (System.currentTimeMillis() - tokenTimestamp) > 60000 ){
				
				Log.d(TAG, "startWifiLogin() ---> Expired Token Starting Standard Dradalor Login");
				
				// PerfomWifiConnection to the Dradalor Network
				loadAccountInformation();
				if (accountName != null || password != null) {
					new Thread(new DradalorWifiLoginThread(
							selectedSsid.getSsid(), accountName, password, this))
							.start();

					wifiBusy = true;
					wifiStatus = CONNECTING;

					Intent newStateIntent = new Intent(MainService.NEW_STATE);
					sendBroadcast(newStateIntent);
				}
			}
			else{
			
				if(	ssid!=null &&
					macAddress!=null &&
					token!=null && 
					tokenVerificationUrl!=null &&
					logoutUrl!=null	){
				
					Log.d(TAG, "startWifiLogin() ---> Starting DradalorTokenVerificationThread");
					
					new Thread(new DradalorTokenVerificationThread (ssid, macAddress, token, tokenVerificationUrl, logoutUrl, gatewayRespCode, this)).start();
		
					wifiBusy = true;
					wifiStatus = CONNECTING;
		
					Intent newStateIntent = new Intent(MainService.NEW_STATE);
					sendBroadcast(newStateIntent);
				}
				else
					Log.e(TAG, "startWifiLogin() ---> DradalorTokenVerificationThread Parameters Error");
			}
		}

		// These networks need no account, so their worker starts without loadAccountInformation.
		if (selectedSsid.getType().equals(SSIDDescriptor.OTHER_SSID)) {

			// PerfomWifiConnection to the Friend Network
			new Thread(new FriendWifiLoginThread(selectedSsid.getSsid(),
					this)).start();

			wifiBusy = true;
			wifiStatus = CONNECTING;

			Intent newStateIntent = new Intent(MainService.NEW_STATE);
			sendBroadcast(newStateIntent);
		}

		if (selectedSsid.getType().equals(SSIDDescriptor.DRADALOR_ROAMING_SSID)) {
			
			
			Log.d(TAG, "startWifiLogin() ---> DRADALOR_ROAMING_LOGIN");
			
			// PerfomWifiConnection to the Dradalor Network
			loadAccountInformation();
			if (accountName != null || password != null) {
				
				//Checking Roaming Network Descriptor
				
				RoamingNetworksDataSource roamingNetworksDataSource = new RoamingNetworksDataSource(this);
				roamingNetworksDataSource.open();
	
				RoamingPartnerSSIDDescriptor roamingNetworkDescr = roamingNetworksDataSource.getRoamingNetworkDescriptorBySSID(selectedSsid.getSsid());
				
				roamingNetworksDataSource.close();
				
				// The partner descriptor is looked up by SSID, and the worker is chosen by its
				// login type. A missing descriptor or an unknown type is only logged, leaving
				// wifiBusy false so processState may try again on a later run.
				if (roamingNetworkDescr != null) {

					Log.d(TAG, "startWifiLogin() ---> Roaming Network Login Request [" + roamingNetworkDescr.getType() + "/" + roamingNetworkDescr.getSsid() + "/" + roamingNetworkDescr.getLoginType() + "]...");
					Log.d(TAG, "startWifiLogin() ---> Roaming Network Login Realm [" + roamingNetworkDescr.getRealm() + "]...");
					
					//Roaming Network Login ...
					if (roamingNetworkDescr.getLoginType().equals("DradalorWISPR")){
						
						Log.d(TAG, "startWifiLogin() ---> Starting DradalorWISPRWifiLoginThread for: " + selectedSsid.getSsid() + "(" + roamingNetworkDescr.getType() + ")");

						String roamingUserName = accountName;
						
						// A non-empty realm is prefixed to the account name: realm "r" and account
						// "zr123" give "r/zr123".
						if (roamingNetworkDescr.getRealm() != null && roamingNetworkDescr.getRealm().length() > 0)
							roamingUserName = roamingNetworkDescr.getRealm() + "/" + roamingUserName;
						
						new Thread(new DradalorWISPRWifiLoginThread(selectedSsid.getSsid(), roamingUserName, password, this)).start();
	
						wifiBusy = true;
						wifiStatus = CONNECTING;
	
						Intent newStateIntent = new Intent(MainService.NEW_STATE);
						sendBroadcast(newStateIntent);
					}
					else if (roamingNetworkDescr.getLoginType().equals("LepidaWISPR")){
						
						Log.d(TAG, "startWifiLogin() ---> Starting LepidaWifiLoginThread for: " + selectedSsid.getSsid() + "(" + roamingNetworkDescr.getType() + ")");
						
						String roamingUserName = accountName;
						
						if (roamingNetworkDescr.getRealm() != null && roamingNetworkDescr.getRealm().length() > 0)
							roamingUserName = roamingNetworkDescr.getRealm() + "/" + roamingUserName;
						
						new Thread(new LepidaWifiLoginThread(selectedSsid.getSsid(), roamingUserName, password, this)).start();
	
						wifiBusy = true;
						wifiStatus = CONNECTING;
	
						Intent newStateIntent = new Intent(MainService.NEW_STATE);
						sendBroadcast(newStateIntent);
					}
					else if (roamingNetworkDescr.getLoginType().equals("FreeHotspotWISPR")){
						
						Log.d(TAG, "startWifiLogin() ---> Starting FreeHotspotWISPRWifiLoginThread for: " + selectedSsid.getSsid() + "(" + roamingNetworkDescr.getType() + ")");
						
						String roamingUserName = accountName;
						
						if (roamingNetworkDescr.getRealm()!=null && roamingNetworkDescr.getRealm().length() > 0)
							roamingUserName = roamingNetworkDescr.getRealm() + "/" + roamingUserName;
						
						new Thread(new FreeHotspotWISPRWifiLoginThread(selectedSsid.getSsid(), roamingUserName, password, this)).start();
	
						wifiBusy = true;
						wifiStatus = CONNECTING;
	
						Intent newStateIntent = new Intent(MainService.NEW_STATE);
						sendBroadcast(newStateIntent);
					}
					else if (roamingNetworkDescr.getLoginType().equals("GenericWISPR")){
						
						Log.d(TAG, "startWifiLogin() ---> Starting GenericWISPRWifiLoginThread for: " + selectedSsid.getSsid() + "(" + roamingNetworkDescr.getType() + ")");
						
						String roamingUserName = accountName;
						
						if (roamingNetworkDescr.getRealm() != null && roamingNetworkDescr.getRealm().length() > 0)
							roamingUserName = roamingNetworkDescr.getRealm() + "/" + roamingUserName;
						
						new Thread(new GenericWISPRWifiLoginThread(selectedSsid.getSsid(), roamingUserName, password, this)).start();
	
						wifiBusy = true;
						wifiStatus = CONNECTING;
	
						Intent newStateIntent = new Intent(MainService.NEW_STATE);
						sendBroadcast(newStateIntent);
					}
					else {
						Log.e(TAG, "startWifiLogin() ---> Login Procedure Not Found for: " + roamingNetworkDescr.getLoginType());
					}
				}
				else{
					Log.e(TAG, "startWifiLogin() ---> Roaming Network Not Found ! RoamingPartnerSSIDDescriptor Null");
				}
			}
			
		}
	}

	public void startWifiLogout() {
		
		// Logout from the Dradalor Network and Disable Network
		if (selectedSsid.getType().equals(SSIDDescriptor.DRADALOR_SSID)
				|| selectedSsid.getType().equals(SSIDDescriptor.DRADALOR_SSID_REMOTE_LOGIN)) {

			// Each logout sets DISCONNECTING and wifiBusy, so processState will not start a login
			// in between. For an unknown type nothing happens and the status stays as it is.
			Log.d(TAG, "WiFiService ---> startWifiLogout: Starting DradalorNetwork (" + selectedSsid.getSsid() + ") Logout ");
			
			wifiBusy = true;
			wifiStatus = DISCONNECTING;

			Intent newStateIntent = new Intent(MainService.NEW_STATE);
			sendBroadcast(newStateIntent);

			new Thread(new DradalorWifiLogoutThread(this, wifiNetId)).start();
		}
		
		
		
		// Logout from the Dradalor Roaming Network and Disable Network
		if (selectedSsid.getType().equals(SSIDDescriptor.DRADALOR_ROAMING_SSID)){

			Log.d(TAG, "WiFiService ---> startWifiLogout: Starting DRADALOR_ROAMING_SSID (" + selectedSsid.getSsid() + ") Logout ");
			Log.d(TAG, "WiFiService ---> startWifiLogout: Disconnecting From Roaming Network ...");

			//Checking Roaming Network Descriptor
			RoamingNetworksDataSource roamingNetworksDataSource = new RoamingNetworksDataSource(this);
			roamingNetworksDataSource.open();

			RoamingPartnerSSIDDescriptor roamingNetworkDescr = roamingNetworksDataSource.getRoamingNetworkDescriptorBySSID(selectedSsid.getSsid());
			
			roamingNetworksDataSource.close();
			
			if (roamingNetworkDescr != null) {
				
				Log.d(TAG, "WiFiService ---> startWifiLogout: Disconnecting From Roaming Network with type: " + roamingNetworkDescr.getLoginType());
				
				// One login type has its own logout worker that needs the account name, so the
				// credentials are reloaded first. Every other roaming type shares
				// DradalorWISPRWifiLogoutThread.
				if (roamingNetworkDescr.getLoginType().equals("LepidaWISPR")){
					
					loadAccountInformation();
					
					wifiBusy = true;
					wifiStatus = DISCONNECTING;
	
					Intent newStateIntent = new Intent(MainService.NEW_STATE);
					sendBroadcast(newStateIntent);
					
					new Thread(new LepidaWiFiLogoutThread(this, accountName)).start();
				}
				else{
					
					wifiBusy = true;
					wifiStatus = DISCONNECTING;

					Intent newStateIntent = new Intent(MainService.NEW_STATE);
					sendBroadcast(newStateIntent);
					
					new Thread(new DradalorWISPRWifiLogoutThread(this)).start();
				}
			}
			else{
				Log.e(TAG, "WiFiService ---> startWifiLogout: RoamingNetworkDescriptor Null !");
			}
			
		}

		
		// Disconnect from selected other wifi network
		if (selectedSsid.getType().equals(SSIDDescriptor.OTHER_SSID)) {

			// These networks are logged out locally: every configured network is disabled, the
			// radio disconnects, and setStateWifiDisconnected(-1) completes at once, so this
			// branch leaves wifiBusy false again.
			Log.d(TAG, "WiFiService ---> Starting PrivateNetwork (" + selectedSsid.getSsid() + ") Logout ");
			
			wifiBusy = true;
			wifiStatus = DISCONNECTING;

			Intent newStateIntent = new Intent(MainService.NEW_STATE);
			sendBroadcast(newStateIntent);

			List<WifiConfiguration> wcl = wm.getConfiguredNetworks();

			if (wcl != null)
			for (WifiConfiguration wc : wcl) {
				wm.disableNetwork(wc.networkId);
			}
			wm.disconnect();

			setStateWifiDisconnected((short) -1);
		}
	}

	public static UICustomizationManager getUiCustomizationManager() {
		return uiCustomizationManager;
	}

	public static void setUiCustomizationManager(
			UICustomizationManager uiCustomizationManager) {
		MainService.uiCustomizationManager = uiCustomizationManager;
	}

	/**
	 * Static and replaceable through setUiCustomizationManager. It supplies the notification icon,
	 * texts and activity intent, so it must be set before onCreate reads from it.
	 */
	public static UICustomizationManager uiCustomizationManager = new UICustomizationManager();
	
	
	//BANDWIDTH HANDLER
	
	public class BandwidthEvaluationBroadcastReceiver extends BroadcastReceiver {

		/**
		 * Acts only on BANDWIDTH_ESTIMATION_ACTION; missing bandwidth extras read as 0.
		 */
		public void onReceive(Context context, Intent intent) {

			Log.d(TAG, "BandwidthEvaluationBroadcastReceiver ---> Received Intent Action: " + intent.getAction());
			
			if (intent.getAction().equals(BandwidthService.BANDWIDTH_ESTIMATION_ACTION)) {
				
				// Extracting Last Acquired Values
				Bundle extras = intent.getExtras();
				double lastMobileBandwidth = extras.getDouble("mobileBandwidth", 0);
				double lastWiFiBandwidth = extras.getDouble("wifiBandwidth", 0);
				String ssid = extras.getString("ssid");
				String bssid = extras.getString("bssid");
					
					// WiFiService.wifiConnectionTime is a static timestamp kept by the WiFi
					// service; the connection period is measured from it to the current clock.
					long connectionPeriod = System.currentTimeMillis() - WiFiService.wifiConnectionTime;
					
					Log.d(TAG, "BandwidthEvaluationBroadcastReceiver ---> WiFi[" + ssid + "][" + lastWiFiBandwidth + "] Mobile[" + lastMobileBandwidth + "] d:" + (lastWiFiBandwidth - lastMobileBandwidth));
					
					// Example: mobile 10 and WiFi 4 give (10 - 4) / 10 * 100 = 60, which is above
					// 50, so WiFi is logged out; WiFi 6 gives 40 and nothing happens. The mobile >
					// WiFi check comes first, so with a non-negative WiFi value the divisor is
					// positive.
					Log.d(TAG, "BandwidthEvaluationBroadcastReceiver ---> WiFi[" + ssid + "] ConnPeriod: " + connectionPeriod + "("+(connectionPeriod >= WiFiService.BANDWIDTH_CHECK_THRESHOLD)+")");
					
					// Hand over to mobile when a non-friend WiFi has been connected for at least
					// 5 minutes and is more than 50% slower than the mobile network
					if (connectionPeriod >= WiFiService.BANDWIDTH_CHECK_THRESHOLD && 
						ssid != null && !ssid.equals("NA") &&
						!friendSSIDList.contains(new SSIDDescriptor(ssid)) &&
						lastMobileBandwidth > lastWiFiBandwidth &&
						(lastMobileBandwidth - lastWiFiBandwidth)/lastMobileBandwidth * 100 > 50){
						
						Log.d(TAG, "BandwidthEvaluationBroadcastReceiver ---> Starting handover from WiFi to 3G ...");
						
						startWifiLogout();
	
						// Recording count 3 for this network keeps it in the error log for
						// LOGIN_ATTEMPTS_TIME_LIMIT, where getLoginErrorCount4SSID reports it.
						addWiFiBandwidthErrorLog(ssid, bssid);
					}
				}
			
		}

	}

	public class MainServiceCommandBroadcastReceiver extends BroadcastReceiver {

		/**
		 * Runs the mode setter that matches the command extra. A missing extras bundle or command
		 * does nothing, and unmatched commands are ignored.
		 */
		public void onReceive(Context context, Intent intent) {

			Log.d(TAG, "MainServiceCommandBroadcastReceiver ---> Received Intent Action: " + intent.getAction());
			
			if (intent.getAction().equals(MainService.MAIN_SERVICE_COMMAND_ACTION)){
			
				Bundle extras = intent.getExtras();
				
				String command = extras != null ? extras.getString("command") : null;
				
				if (command != null && command.equals(MainService.UMTS_PREFERRED))
					setUmtsPreferred(true);
				
				if (command != null && command.equals(MainService.WIFI_PREFERRED)){
					// wifiAvailable is cleared before the preference is applied, so processState
					// does not start a login until a credential broadcast or a new network
					// selection sets it again.
					wifiAvailable=false;
					setWifiPreferred(true);
				}
				
				if (command != null && command.equals(MainService.AUTO_SELECTION_TRUE))
					setAutoSelection(true);
				
				if (command != null && command.equals(MainService.AUTO_SELECTION_FALSE))
					setAutoSelection(false);
				
			}
				

		}

	}
}
