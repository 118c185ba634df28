/*
 * Runs as a bound Android service that watches Wi-Fi scans and connection events, picks which
 * scanned network the app should join, and reports each finished Wi-Fi session. Binding sets
 * everything up: it disables the device's saved networks, registers a broadcast receiver, starts a
 * timer task that reschedules itself every 20 seconds, and holds a Wi-Fi lock. Both the timer task
 * and scan-result broadcasts copy the latest scan into wifiScanResultList and call
 * evaluatingWiFiStatus. That method either reads the current signal level or chooses a candidate,
 * locally or through a remote selection thread whose answers arrive in the listener methods. The
 * shared flag isEvaluatingWifiStatus keeps a new evaluation from starting until the current one,
 * including a remote one, has finished, and checkCurrentWiFiStatus tracks the last connected SSID
 * and BSSID to compute traffic and duration for each session log.
 */
package com.dradalor.babelten;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.dradalor.babelten.networkselection.CandidateNetworkDescriptor;
import com.dradalor.babelten.networkselection.DradalorRemoteNetworkSelectionListener;
import com.dradalor.babelten.networkselection.DradalorRemoteNetworkSelectionThread;
import com.dradalor.babelten.storage.DradalorLocationDataSource;
import com.dradalor.babelten.storage.RoamingNetworksDataSource;
import com.dradalor.babelten.storage.SSIDDescriptor;
import com.dradalor.messagedispatcher.MessageDispatcher;
import com.solbevex.rest.util.ConnectivityChecker;
import com.solbevex.rest.util.ConnectivityResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WiFiService extends Service implements DradalorRemoteNetworkSelectionListener {

	/**
	 * Start of the current Wi-Fi session in epoch millis, set whenever checkCurrentWiFiStatus
	 * records a new session. It gives the session length sent with each log and the period shown
	 * in the timer task's reschedule log. It is public and static, so code outside this class can
	 * read or change it.
	 */
	public static long wifiConnectionTime = 0;
	private static final int LOG_SENDING_ATTEMPTS_LIMIT = 6;
	/**
	 * Number of connectivity probes checkWiFiConnectivity makes before it calls startWifiLogout.
	 */
	private static final int CONNECTIVITY_CHECK_LIMIT = 3;
	/**
	 * Delay between one run of the evaluation task and the next; each run reschedules itself with
	 * it at the end.
	 */
	private static final long WIFI_STATUS_EVAL_PERIOD = 20 * 1000; // millis
	/**
	 * Minimum gap between two connectivity checks. lastConnectivityCheck starts at service
	 * creation, so the first check runs no sooner than 120 s after onCreate.
	 */
	private static final long CONN_CHECK_THRESHOLD = 120 * 1000; // millis
	/**
	 * Minimum gap between two scans requested by the timer task. With a 20 s task period and a
	 * strict greater-than test, a scan is requested on every other run (at 0 s, 40 s, 80 s and so
	 * on) while the device stays off allowed networks.
	 */
	private static final long WIFI_SCAN_THRESHOLD = 25 * 1000; // millis
	public static final long BANDWIDTH_CHECK_THRESHOLD = 300 * 1000; // millis
	private MainService mainService = null;
	private WifiManager wm = null;
	/**
	 * Latest scan, copied from WifiManager just before each evaluation. The evaluation and both
	 * selection methods read it; the remote selection iterates it on the calling thread before
	 * starting its own thread.
	 */
	private List<ScanResult> wifiScanResultList = null;
	/**
	 * Networks the user added, refreshed from MainService whenever an evaluation finds no allowed
	 * connection. Matched by SSIDDescriptor equality in the allowed-network check, both selections
	 * and the session log type.
	 */
	private ArrayList<SSIDDescriptor> friendSSIDList = new ArrayList<SSIDDescriptor>();
	private WiFiEventsBroadcastReceiver wifiEventBroadcastReceiver = null;
	private Timer timer = null;
	public static final String NEW_POWER_LEVEL = "biz.dradalor.babelten.NPL";
	/**
	 * Most recently scheduled evaluation task, kept so that onDestroy can cancel it.
	 */
	private WiFiStatusEvalutionTimerTask wiFiNetworkScanTimerTask = null;
	/**
	 * Time the timer task last requested a scan; the initial zero lets the first run scan at once.
	 */
	private long lastWifiScanTimestamp = 0;
	private long lastConnectivityCheck = 0;
	/**
	 * True while an evaluation is in progress, including a pending remote selection. New scan
	 * results are ignored until the flag is cleared, either at the end of evaluatingWiFiStatus or
	 * by a remote-selection callback.
	 */
	private boolean isEvaluatingWifiStatus = false;
	private WifiManager.WifiLock wifiLock = null;
	// login log parameters
	private String lastConnectedSSID = null;
	private String lastConnectedBSSID = null;
	/**
	 * Wi-Fi transmit and receive byte counters (TrafficStats total minus mobile) at the start of
	 * the current session. They are subtracted from the live counters to get the traffic of the
	 * session.
	 */
	private long lastWiFiTxBytes;
	private long lastWiFiRxBytes;
	/**
	 * MAC address from the connection info, sent with the remote selection request and with
	 * session logs.
	 */
	private String deviceMacAddr = null;

	@Override
	public void onCreate() {
		Log.i("babelten-engine", "WiFiService onCreate");
		super.onCreate();

		// Starting the connectivity-check clock here rather than at zero holds off the first
		// connectivity check for CONN_CHECK_THRESHOLD after creation.
		lastConnectivityCheck = System.currentTimeMillis();

	}

	/**
	 * Does all setup here rather than in onCreate. mainService and wm must be set before the
	 * receiver and the timer task use them, and the timer must exist before
	 * scheduleWiFiStatusEvaluation, which does nothing without it. The first evaluation runs
	 * immediately on the timer thread, and the method returns a LocalBinder for same-process
	 * clients.
	 */
	@Override
	public IBinder onBind(Intent intent) {

		Log.i("babelten-engine", "WiFiService onBind");

		mainService = MainService.getInstance();

		wm = (WifiManager) getSystemService(WIFI_SERVICE);

		timer = new Timer();

		registerWiFiEventsReceiver();

		// Saved networks are disabled before the first evaluation is scheduled.
		disableConfiguredNetworks();

		scheduleWiFiStatusEvaluation(0);

		lockWiFi();

		return new LocalBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i("babelten-engine", "WiFiService onUnbind");
		return super.onUnbind(intent);
	}

	/**
	 * Tears down in reverse order: stops receiving broadcasts, cancels the pending evaluation and
	 * the timer so no further runs are queued, then releases the Wi-Fi lock.
	 */
	@Override
	public void onDestroy() {

		Log.d("babelten-engine", "WiFiService ---> onDestroy");

		unregisterWiFiEventsReceiver();

		if (timer != null) {
			Log.d("babelten-engine",
					"WiFiService ---> onDestroy() --> Stopping Timer Task !");
			wiFiNetworkScanTimerTask.cancel();
			timer.cancel();
			// purge drops the cancelled tasks from the timer queue before the timer reference is
			// cleared.
			timer.purge();
			timer = null;
		}

		unLockWiFi();

		super.onDestroy();
	}

	/**
	 * Acquires a new Wi-Fi lock so the radio stays on while the service is bound, and stores it
	 * for unLockWiFi. It uses a local WifiManager rather than the wm field.
	 */
	private void lockWiFi() {
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		if (wm != null) {
			wifiLock = wm.createWifiLock("0 Backup wifi lock");
			wifiLock.acquire();
		}

	}

	private void unLockWiFi() {
		if (wifiLock != null) {
			wifiLock.release();
		}
	}

	/**
	 * Registers one receiver for scan, supplicant and network events; the null check keeps a
	 * second call from registering another receiver.
	 */
	private void registerWiFiEventsReceiver() {

		if (wifiEventBroadcastReceiver == null) {
			wifiEventBroadcastReceiver = new WiFiEventsBroadcastReceiver();

			IntentFilter intFil = new IntentFilter();
			intFil.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			intFil.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			intFil.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
			intFil.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			intFil.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			intFil.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);

			registerReceiver(wifiEventBroadcastReceiver, intFil);
		}
	}

	private void unregisterWiFiEventsReceiver() {
		if (wifiEventBroadcastReceiver != null) {
			unregisterReceiver(wifiEventBroadcastReceiver);
		}
	}

	/**
	 * Called with the scan already in wifiScanResultList. When the device is on an allowed
	 * network, it only refreshes the signal level. Otherwise, if MainService allows automatic or
	 * Wi-Fi-preferred selection, it chooses between remote and local candidate selection. Every
	 * path clears isEvaluatingWifiStatus except the remote one, where the listener callbacks do
	 * it.
	 */
	private void evaluatingWiFiStatus(String from) {

		isEvaluatingWifiStatus = true;

		Log.d("babelten-engine", "WiFiService ---> evaluatingWiFiStatus("
				+ from + ")");

		Log.d("babelten-engine", "WiFiService ---> Evaluating WiFi Status ...");

		if (wifiScanResultList == null) {
			if (BabelTenOptions.isDebugActive) {
				Log.e("babelten-engine", "WiFiService ---> Scan Result List NULL !");
			}
		} else if (wifiScanResultList.size() > 0) {

			Log.d("babelten-engine", "WiFiService ---> Scan Result List Size: "
					+ wifiScanResultList.size());

			String currentSSID = "";
			String currentBSSID = "";
			// -1000 marks "not found". It stays so when the connected SSID/BSSID pair is missing
			// from this scan, and then MainService is not updated.
			int updatedCurrentSSIDSignalLevel = -1000;

			// checking connection info "" result
			WifiInfo wifiInfo = wm.getConnectionInfo();
			// The platform returns the connected SSID in quotes, so they are stripped before the
			// allowed-network lookup and before the comparison with scan entries.
			if (wifiInfo != null && wifiInfo.getSSID() != null
					&& wifiInfo.getSSID().length() > 0
					&& isSsidAnAllowedNetwork(wifiInfo.getSSID().replace("\"",
							""))) {
				Log.d("babelten-engine",
						"WiFiService ---> Already Connected to WiFi!");

				currentSSID = wifiInfo.getSSID().replace("\"", "");
				currentBSSID = wifiInfo.getBSSID();

				// If several scan entries match the pair, the level of the last one wins.
				for (ScanResult sr : wifiScanResultList) {
					if (sr.SSID.equals(currentSSID)
							&& sr.BSSID.equals(currentBSSID)) {
						updatedCurrentSSIDSignalLevel = sr.level;
					}
				}

				Log.d("babelten-engine", "WiFiService ---> Current Network ("
						+ currentSSID + "/" + currentBSSID
						+ ") Power:" + updatedCurrentSSIDSignalLevel);

				if (updatedCurrentSSIDSignalLevel != -1000) {
					mainService.setWifiPower(updatedCurrentSSIDSignalLevel);
					mainService.processState();
				}

				isEvaluatingWifiStatus = false;

				return;
			} else {
				// Refreshed here because both selection methods read the friend list.
				friendSSIDList = mainService.getFriendSSIDList();

				if (mainService.isAutoSelection()
						|| mainService.isWifiPreferred()) {
					// Only whether one scanned SSID is in the location store matters, so the loop
					// stops at the first hit. If the store throws, the flag stays false and local
					// selection runs.
					boolean isDradalorLocationsAvailable = false;
					try {
						DradalorLocationDataSource dradalorLocationDataSource = new DradalorLocationDataSource(
								this);
						dradalorLocationDataSource.open();

						for (ScanResult sr : wifiScanResultList) {

							SSIDDescriptor scanResultSSIDDescr = new SSIDDescriptor(
									sr.SSID);
							scanResultSSIDDescr.setBssid(sr.BSSID);

							if (dradalorLocationDataSource.isDradalorLocation(scanResultSSIDDescr.getSsid())) {
								isDradalorLocationsAvailable = true;
								break;
							}
						}

						dradalorLocationDataSource.close();

					} catch (Exception e) {
						Log.e("babelten-engine",
								"WiFiService ---> Error accessing DradalorLocationDataSource ! "
										+ e.getLocalizedMessage());
					}

					// Remote selection needs the global switch and at least one scanned Dradalor
					// location. Otherwise local selection runs. That includes the case where the
					// location store failed and left the flag false.
					if (MainService.isRemoteNetworkSelectionActive
							&& isDradalorLocationsAvailable) {

						Log.d("babelten-engine",
								"WiFiService ---> scheduling Remote Network Selection()");

						scheduleRemoteNetworkSelection();
					} else {
						Log.d("babelten-engine",
								"WiFiService ---> performing Local Network Selection()");

						CandidateNetworkDescriptor cnDescr = localNetworkSelection();

						manageNewCandidateNetwork(cnDescr);

						isEvaluatingWifiStatus = false;
					}
				} else {
					// Neither automatic selection nor Wi-Fi preference is on, so no candidate is
					// chosen and the evaluation simply ends.
					isEvaluatingWifiStatus = false;
				}
			}
		} else {
			if (BabelTenOptions.isDebugActive) {
				Log.d("babelten-engine",
						"WiFiService ---> Scan Result List Size = 0 !");
			}

			// An empty scan ends the evaluation without touching MainService.
			isEvaluatingWifiStatus = false;
		}

	}

	/**
	 * An SSID is allowed when it is in the location store, in the friend list, or in the roaming
	 * store. Any exception while opening or querying the stores makes it count as allowed. The
	 * device is then treated as connected: the evaluation only refreshes the level, and the timer
	 * task does not request scans.
	 */
	private boolean isSsidAnAllowedNetwork(String networkSssid) {
		boolean isValid = false;

		try {

			DradalorLocationDataSource dradalorLocationDataSource = new DradalorLocationDataSource(
					this);
			dradalorLocationDataSource.open();

			RoamingNetworksDataSource roamingNetworksDataSource = new RoamingNetworksDataSource(
					this);
			roamingNetworksDataSource.open();

			if (dradalorLocationDataSource.isDradalorLocation(networkSssid)
					|| friendSSIDList.contains(new SSIDDescriptor(networkSssid))
					|| roamingNetworksDataSource.isRoamingLocation(networkSssid)) {
				isValid = true;
			}

			dradalorLocationDataSource.close();
			roamingNetworksDataSource.close();

		} catch (Exception e) {
			isValid = true;
			Log.e("babelten-engine",
					"WiFiService ---> Error checking ("
							+ networkSssid
							+ ") isConnectedToAnAllowedLocation: "
							+ e.getLocalizedMessage());
		}

		return isValid;
	}

	/**
	 * Builds the candidate list from the current scan, gathers the MAC address, account and app
	 * name, and starts a DradalorRemoteNetworkSelectionThread with this service as its listener.
	 * It returns without clearing the guard flag and leaves that to the callback. Any exception,
	 * including a failed package-info lookup, falls back to onReceive4xxResponse(400), which runs
	 * local selection.
	 */
	private void scheduleRemoteNetworkSelection() {

		Log.d("babelten-engine",
				"WiFiService ---> Schedule Remote Network Selection ...");

		try {

			// Detecting candidate networks
			DradalorLocationDataSource dradalorSSIDDataSource = new DradalorLocationDataSource(
					this);
			dradalorSSIDDataSource.open();

			RoamingNetworksDataSource roamingNetworksDataSource = new RoamingNetworksDataSource(
					this);
			roamingNetworksDataSource.open();

			// Each candidate keeps its scan level as its signal strength; no ranking is done here.
			ArrayList<CandidateNetworkDescriptor> candidateNetworkList = new ArrayList<CandidateNetworkDescriptor>();

			for (ScanResult sr : wifiScanResultList) {

				SSIDDescriptor scanResultSSIDDescr = new SSIDDescriptor(sr.SSID);
				scanResultSSIDDescr.setBssid(sr.BSSID);

				Log.d("babelten-engine",
						"WiFiService ---> Remote Network Selection: "
								+ sr.SSID
								+ " Not BlackListed: "
								+ (mainService
										.getLoginErrorCount4SSID(scanResultSSIDDescr.getSsid(), scanResultSSIDDescr.getBssid()) < MainService.LOGIN_ATTEMPTS_LIMIT));

				// Empty SSIDs are never candidates. A network found in several lists is added
				// once, by the first match in the order Dradalor, roaming, friend. Networks at or
				// above the login error limit for their SSID and BSSID are left out of the first
				// two lists.
				if (scanResultSSIDDescr.getSsid() != null
						&& scanResultSSIDDescr.getSsid().length() > 0
						&& dradalorSSIDDataSource
								.isDradalorLocation(scanResultSSIDDescr.getSsid())
						&& mainService
								.getLoginErrorCount4SSID(scanResultSSIDDescr.getSsid(), scanResultSSIDDescr.getBssid()) < MainService.LOGIN_ATTEMPTS_LIMIT) {

					scanResultSSIDDescr.setType(SSIDDescriptor.DRADALOR_SSID);

					candidateNetworkList.add(new CandidateNetworkDescriptor(
							scanResultSSIDDescr, sr.level));

				} else if (scanResultSSIDDescr.getSsid() != null
						&& scanResultSSIDDescr.getSsid().length() > 0
						&& roamingNetworksDataSource
								.isRoamingLocation(scanResultSSIDDescr.getSsid())
						&& mainService
								.getLoginErrorCount4SSID(scanResultSSIDDescr.getSsid(), scanResultSSIDDescr.getBssid()) < MainService.LOGIN_ATTEMPTS_LIMIT) {

					Log.d("babelten-engine",
							"WiFiService ---> Remote Network Selection (DRADALOR_ROAMING_SSID) : "
									+ sr.SSID + "(" + sr.level + ")");

					scanResultSSIDDescr
							.setType(SSIDDescriptor.DRADALOR_ROAMING_SSID);

					candidateNetworkList.add(new CandidateNetworkDescriptor(
							scanResultSSIDDescr, sr.level));

				} else if (scanResultSSIDDescr.getSsid() != null
						&& scanResultSSIDDescr.getSsid().length() > 0
						&& friendSSIDList.contains(scanResultSSIDDescr)) {

					scanResultSSIDDescr.setType(SSIDDescriptor.OTHER_SSID);

					candidateNetworkList.add(new CandidateNetworkDescriptor(
							scanResultSSIDDescr, sr.level));
				}
			}

			dradalorSSIDDataSource.close();
			roamingNetworksDataSource.close();

			WifiInfo wifiInfo = wm.getConnectionInfo();
			if (wifiInfo != null) {
				// A null WifiInfo keeps the MAC address from the previous lookup.
				deviceMacAddr = wifiInfo.getMacAddress();
			} else {
				Log.d("babelten-engine",
						"DradalorRemoteNetworkSelectionThread ---> NULL");
			}

			// loadAccountInformation is called only when both the account name and the password
			// are missing.
			if (mainService.getAccountName() == null
					&& mainService.getPassword() == null) {
				mainService.loadAccountInformation();
			}

			String versionName = mainService.getPackageManager().getPackageInfo(
					mainService.getPackageName(), 0).versionName;

			// App identifier for the request: the app name string, a dash and the package version
			// name. For example, a name "App" and a version "2.1" give "App-2.1".
			String appName = mainService.getString(R.string.app_name_bb10)
					+ "-" + versionName;

			DradalorRemoteNetworkSelectionThread remoteNetworkSelectionRunnable = new DradalorRemoteNetworkSelectionThread(
					this, candidateNetworkList, appName, deviceMacAddr, 10.5454, 44.4564, mainService.getAccountName(), mainService.getPassword());

			// Runs on its own thread so the network request blocks neither the timer thread nor
			// the main thread; the result comes back through the onReceive*Response methods.
			Thread remoteThread = new Thread(remoteNetworkSelectionRunnable);
			remoteThread.start();
			return;

		} catch (Exception e) {
			e.printStackTrace();

			onReceive4xxResponse(400);
		}
	}

	/**
	 * Picks the strongest eligible network in the scan: an SSID from the location store, the
	 * friend list or the roaming store, below the login error limit for its SSID and BSSID. A
	 * level must beat the running best by a strict greater-than, starting at -100, so a network at
	 * -100 or weaker is never picked and ties keep the earlier entry. Example: entries at -80
	 * (location) and -65 (friend) yield the friend at -65. Returns null when nothing qualifies or
	 * any exception occurs.
	 */
	private CandidateNetworkDescriptor localNetworkSelection() {

		CandidateNetworkDescriptor descriptor = null;
		try {

			Log.d("babelten-engine",
					"WiFiService ---> Schedule Local Network Selection");

			SSIDDescriptor candidateNetwork = null;
			int candidateNetworkSignalLevel = -100;

			// Detecting and ranking DradalorSSID
			DradalorLocationDataSource dradalorLocationDataSource = new DradalorLocationDataSource(
					this);
			dradalorLocationDataSource.open();

			RoamingNetworksDataSource roamingNetworksDataSource = new RoamingNetworksDataSource(
					this);
			roamingNetworksDataSource.open();

			if (BabelTenOptions.isDebugActive) {
				Log.d("babelten-engine", "WiFiService ---> SSID List:"
						+ dradalorLocationDataSource.getSSIDCount());
				Log.d("babelten-engine", "WiFiService ---> Friend SSID List:"
						+ friendSSIDList.size());
			}

			// All three checks run on the same descriptor object, so the last list that matches
			// sets the type. A network that is both a Dradalor and a roaming location ends up
			// typed DRADALOR_ROAMING_SSID, even if it was already chosen as the candidate.
			for (ScanResult sr : wifiScanResultList) {

				SSIDDescriptor scanResultSSIDDescr = new SSIDDescriptor(
						sr.SSID);
				scanResultSSIDDescr.setBssid(sr.BSSID);

				// Quotes are removed before the store lookups. The friend check below compares the
				// descriptor itself, not this string.
				String ssidString = scanResultSSIDDescr.getSsid().replace("\"", "");

				Log.d("babelten-engine",
						"WiFiService ---> Checking: " + ssidString);

				if (ssidString != null
						&& ssidString.length() > 0
						&& dradalorLocationDataSource
								.isDradalorLocation(ssidString)
						&& mainService
								.getLoginErrorCount4SSID(ssidString, scanResultSSIDDescr.getBssid()) < MainService.LOGIN_ATTEMPTS_LIMIT) {

					scanResultSSIDDescr.setType(SSIDDescriptor.DRADALOR_SSID);

					Log.d("babelten-engine", "WiFiService ---> Dradalor SSID");

					if (sr.level > candidateNetworkSignalLevel) {
						candidateNetworkSignalLevel = sr.level;
						candidateNetwork = scanResultSSIDDescr;
					}
				}

				if (ssidString != null && ssidString.length() > 0
						&& friendSSIDList.contains(scanResultSSIDDescr)
						&& mainService.getLoginErrorCount4SSID(ssidString, scanResultSSIDDescr.getBssid()) < MainService.LOGIN_ATTEMPTS_LIMIT) {

					scanResultSSIDDescr.setType(SSIDDescriptor.OTHER_SSID);

					Log.d("babelten-engine", "WiFiService ---> PRIVATE WIFI SSID");

					if (sr.level > candidateNetworkSignalLevel) {
						candidateNetworkSignalLevel = sr.level;
						candidateNetwork = scanResultSSIDDescr;
					}
				}

				if (ssidString != null
						&& ssidString.length() > 0
						&& roamingNetworksDataSource
								.isRoamingLocation(ssidString)
						&& mainService
								.getLoginErrorCount4SSID(ssidString, scanResultSSIDDescr.getBssid()) < MainService.LOGIN_ATTEMPTS_LIMIT) {

					scanResultSSIDDescr
							.setType(SSIDDescriptor.DRADALOR_ROAMING_SSID);

					Log.d("babelten-engine", "WiFiService ---> Dradalor SSID");

					if (sr.level > candidateNetworkSignalLevel) {
						candidateNetworkSignalLevel = sr.level;
						candidateNetwork = scanResultSSIDDescr;
					}
				}

			}

			dradalorLocationDataSource.close();

			roamingNetworksDataSource.close();

			// The result is a new descriptor that copies the SSID, BSSID and final type of the
			// winner, with the winning level.
			descriptor = (candidateNetwork == null) ? null :
				new CandidateNetworkDescriptor(candidateNetwork.getSsid(), candidateNetwork.getBssid(),
						candidateNetworkSignalLevel, candidateNetwork.getType());

		} catch (Exception e) {

			Log.e("babelten-engine",
					"WiFiService ---> Error Detecting Candidate Network Locally: "
							+ e.getLocalizedMessage());

		}

		return descriptor;
	}

	/**
	 * Schedules a fresh one-shot task after delay millis. Each run calls this again, which forms
	 * the periodic loop. Once the timer reference is null, nothing is scheduled and the loop ends.
	 */
	private void scheduleWiFiStatusEvaluation(long delay) {

		Log.d("babelten-engine",
				"WiFiService ---> Scheduling WiFi Status Evalution ...");

		if (timer != null) {
			wiFiNetworkScanTimerTask = new WiFiStatusEvalutionTimerTask();

			timer.schedule(wiFiNetworkScanTimerTask, delay);
		}

	}

	/**
	 * One run on the timer thread evaluates a new scan if no evaluation is open and requests a
	 * scan when the device is not on an allowed network. It also checks internet access when
	 * MainService reports the status "ACT", then reschedules itself.
	 */
	class WiFiStatusEvalutionTimerTask extends TimerTask {

		@Override
		public void run() {

			if (BabelTenOptions.isDebugActive) {
				Log.d("babelten-engine",
						"WiFiServiceEventsBroadcastReceiver ---> WiFi Status Evaluation ! ");
			}

			if (wm != null) {

				try {

					if (wm.getScanResults() != null) {
						Log.d("babelten-engine",
								"WiFiServiceEventsBroadcastReceiver ---> ScanResult Size:"
										+ wm.getScanResults().size());
					} else {
						Log.e("babelten-engine",
								"WiFiServiceEventsBroadcastReceiver ---> ScanResult NULL");
					}

					Log.d("babelten-engine",
							"WiFiServiceEventsBroadcastReceiver ---> isEvaluatingWifiStatus:"
									+ isEvaluatingWifiStatus);

					// Same guard as the broadcast receiver, so a run skips evaluation while one
					// started by the receiver or a remote selection is still open.
					// checkCurrentWiFiStatus then updates session tracking from the same scan.
					if (wm != null
							&& wm.getScanResults() != null
							&& wm.getScanResults().size() > 0
							&& (!isEvaluatingWifiStatus)) {
						wifiScanResultList = wm.getScanResults();
						evaluatingWiFiStatus("WiFiStatusEvalutionTimerTask");
						checkCurrentWiFiStatus();
					}

					// checking connection info "" result
					WifiInfo wInfo = wm.getConnectionInfo();
					if (wInfo != null
							&& wInfo.getSSID() != null
							&& wInfo.getSSID().length() > 0
							&& isSsidAnAllowedNetwork(wInfo.getSSID().replace(
									"\"", "")))
					// Connected to WiFi Network...
					{
						Log.w("babelten-engine",
								"WiFiServiceEventsBroadcastReceiver ---> Already Connected to WiFi avoid scheduling WiFi Scan !");
					} else {
						// The timestamp is taken when the scan is requested, whether or not
						// startScan succeeds, so a failed request still waits WIFI_SCAN_THRESHOLD
						// before the next try.
						if ((System.currentTimeMillis() - lastWifiScanTimestamp) > WIFI_SCAN_THRESHOLD) {
							Log.d("babelten-engine",
									"WiFiServiceEventsBroadcastReceiver ---> Scheduling WiFi Scan ! ");
							lastWifiScanTimestamp = System.currentTimeMillis();

							wm.pingSupplicant();

							wm.startScan();
						}
					}

					// Used only in the reschedule log below.
					long connectionPeriod = System.currentTimeMillis()
							- wifiConnectionTime;

					// The timestamp is updated only when a check actually starts. On a friend
					// network the gate therefore stays open and each run re-tests it without
					// checking.
					if ((mainService.getWifiStatus().equals("ACT"))
							&& (System.currentTimeMillis() - lastConnectivityCheck) > CONN_CHECK_THRESHOLD) {

						Log.d("babelten-engine",
								"WiFiService Connectivity Check ---> WiFi Status: "
										+ mainService.getWifiStatus());

						WifiInfo wifiInfo = wm.getConnectionInfo();

						if (wifiInfo != null
								&& wifiInfo.getSSID() != null
								&& wifiInfo.getSSID().length() > 0
								&& (!friendSSIDList.contains(new SSIDDescriptor(
										wifiInfo.getSSID().replace("\"", "")))))
						// do not perform connectivity checks to friend networks...
						{
							Log.d("babelten-engine",
									"WiFiService Connectivity Check ---> Start Connectiviy Check ("
											+ wifiInfo.getSSID().replace("\"",
													"") + ")");
							lastConnectivityCheck = System.currentTimeMillis();
							// Runs on this timer thread, so the next evaluation waits until every
							// attempt has finished.
							checkWiFiConnectivity(wifiInfo.getSSID().replace(
									"\"", ""));
						}
					} else {
						Log.d("babelten-engine",
								"WiFiService Connectivity Check ---> ReSchedule ("
										+ mainService.getWifiStatus() + "/"
										+ (System.currentTimeMillis()
												- lastConnectivityCheck)
										+ "/" + connectionPeriod + ") ...");
					}

				} catch (Exception e) {
					// An exception skips the rest of this run but not the rescheduling below.
					Log.e("babelten-engine",
							"WiFiServiceEventsBroadcastReceiver ---> "
									+ e.getLocalizedMessage());
				}

				// Rescheduled only when wm is non-null; when it is null, the periodic loop stops
				// here.
				scheduleWiFiStatusEvaluation(WIFI_STATUS_EVAL_PERIOD);
			} else {
				Log.e("babelten-engine",
						"WiFiServiceEventsBroadcastReceiver ---> WiFiManager == null");
			}

		}
	}

	/**
	 * Handles Wi-Fi broadcasts on the main thread. Each action is tested on its own, so a
	 * scan-results broadcast both triggers an evaluation and, in a later block, asks MainService
	 * to check associating networks.
	 */
	public class WiFiEventsBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

				Log.d("babelten-engine",
						"WiFiServiceEventsBroadcastReceiver ---> Received Intent Action: "
								+ intent.getAction());
				if (wm != null && wm.getScanResults() != null
						&& wm.getScanResults().size() > 0
						&& (!isEvaluatingWifiStatus)) {
					wifiScanResultList = wm.getScanResults();
					evaluatingWiFiStatus("WiFiEventsBroadcastReceiver");
					checkCurrentWiFiStatus();
				}
			}

			if (intent.getAction().equals(
					WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {

				SupplicantState ss = intent
						.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

				Log.d("babelten-engine",
						"WiFiServiceEventsBroadcastReceiver ---> Supplicant State:"
								+ ss.name());

				// Association in progress or complete leads to checkAssociatingWifiNetworks.
				// DISCONNECTED, DORMANT or INACTIVE leads to checkDisconnectedWifiNetworks, and
				// other states are only logged.
				if (ss.equals(SupplicantState.ASSOCIATING)
						|| ss.equals(SupplicantState.ASSOCIATED)) {
					mainService.checkAssociatingWifiNetworks();
				}

				if (ss.equals(SupplicantState.DISCONNECTED)
						|| ss.equals(SupplicantState.DORMANT)
						|| ss.equals(SupplicantState.INACTIVE)) {
					mainService.checkDisconnectedWifiNetworks();
				}

				if (BabelTenOptions.isDebugActive) {
					if (ss.equals(SupplicantState.SCANNING)) {
						Log.d("babelten-engine",
								"WiFiServiceEventsBroadcastReceiver ---> Supplicant State SCANNING");
					} else {
						Log.d("babelten-engine",
								"WiFiServiceEventsBroadcastReceiver ---> Supplicant State: "
										+ ss);
					}
				}
			}

			if (intent.getAction().equals(
					WifiManager.NETWORK_IDS_CHANGED_ACTION)
					|| intent.getAction().equals(
							WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				Log.d("babelten-engine",
						"WiFiServiceEventsBroadcastReceiver ---> "
								+ "NetworkChangesReceiver: action "
								+ intent.getAction());
				mainService.checkAssociatingWifiNetworks();
			}

			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				String st = ni.getDetailedState().name();

				Log.d("babelten-engine",
								"WiFiServiceEventsBroadcastReceiver ---> "
								+ "NetworkChangesReceiver: network state: "
								+ st);

				// Only the fully CONNECTED detailed state is forwarded; intermediate states, such
				// as obtaining an address, are only logged.
				if (ni.getDetailedState().equals(NetworkInfo.DetailedState.CONNECTED)) {
					mainService.checkConnectedWifiNetworks();
				}
			}

			if (intent.getAction().equals(
					WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {

				boolean suppconn = intent.getBooleanExtra(
						WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);

				// When the supplicant reports a lost connection it is pinged; the boolean result
				// is not used.
				if (!suppconn) {
					wm.pingSupplicant();
				}

			}
		}

	}

	// DISABLING WIFI NETWORKS THAT USER CONFIGURED...
	private void disableConfiguredNetworks() {

		// Disables each saved network by its id, so none of them stays enabled for automatic
		// joining. A null list from getConfiguredNetworks skips the loop, and the supplicant is
		// pinged afterwards.
		Log.d("babelten-engine",
				"WiFiService ---> Disabling already configured networks ...");

		if (wm != null) {
			List<WifiConfiguration> wcl = wm.getConfiguredNetworks();
			if (wcl != null) {
				for (WifiConfiguration wc : wcl) {
					if (wm != null) {
						wm.disableNetwork(wc.networkId);
					}
				}
			}
			wm.pingSupplicant();
		}

		// Make device always connected to WIFI
		android.provider.Settings.System.putInt(getContentResolver(),
				android.provider.Settings.System.WIFI_SLEEP_POLICY,
				android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER);

	}

	/**
	 * Probes internet access up to CONNECTIVITY_CHECK_LIMIT times in a row, with no delay between
	 * attempts. Any exception ends the check with only a log line and no logout.
	 */
	private void checkWiFiConnectivity(final String ssid) {

		try {

			Log.d("babelten-engine",
					"WiFiService Connectivity Check ---> Starting ConnectivityChecker ...");

			boolean isConnectivityAvailable = true;
			// Up to 3 attempts. A success sets the flag true, starts the replay of stored REST
			// requests on its own thread, and skips logout.
			for (int index = 0; index < CONNECTIVITY_CHECK_LIMIT; index++) {

				ConnectivityResponse connectivityResponse = ConnectivityChecker
						.isConnectivityAvailable(null, null);

				if (connectivityResponse.isConnectivityAvailable()) {
					Log.d("babelten-engine",
							"WiFiService Connectivity Check ---> OK !");
					isConnectivityAvailable = true;

					Thread recoverStroedRestRequest = new Thread(
							new Runnable() {

								@Override
								public void run() {
									MessageDispatcher
											.recoverStroredRESTRequests(mainService);
								}
							});

					recoverStroedRestRequest.start();
					break;
				} else {
					Log.w("babelten-engine",
							"WiFiService Connectivity Check ---> Attempt: "
									+ index);
					Log.w("babelten-engine",
							"WiFiService Connectivity Check ---> SSID: " + ssid);
					if (connectivityResponse != null
							&& connectivityResponse.getRestResponse() != null) {
						Log.w("babelten-engine",
								"WiFiService Connectivity Check ---> ERROR: http code: "
										+ connectivityResponse.getRestResponse()
												.getRespCode()
										+ "\n");
					}
				}

				// Reached only after a failed attempt, because a success breaks out of the loop
				// before this line.
				isConnectivityAvailable = false;
			}

			// Logout runs only when every attempt failed.
			if (!isConnectivityAvailable) {

				Log.w("babelten-engine",
						"WiFiService Connectivity Check ---> Starting WiFi Logout ...");

				mainService.startWifiLogout();
			}

		} catch (Exception e) {
			Log.e("babelten-engine",
					"WiFiService Connectivity Check ---> Exception: " + e.getLocalizedMessage());
		}

	}

	/**
	 * True when the active network, of any type, is connected or connecting; false when there is
	 * no active network.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Tracks Wi-Fi sessions for the stats log using lastConnectedSSID/BSSID and the byte counters.
	 * On an allowed network, it starts a session or, when both SSID and BSSID have changed, sends
	 * the finished session's log and starts a new one. On a non-allowed but active connection, or
	 * with no session recorded, it drops the session without a log. Otherwise it treats Wi-Fi as
	 * lost, sends the log and clears the session.
	 */
	public void checkCurrentWiFiStatus() {
		if (wm != null) {
			WifiInfo wifiInfo = wm.getConnectionInfo();

			if (wifiInfo != null) {
				Log.d("babelten-engine",
						"WiFiService CheckCurrentWiFiStatus ---> WiFiInfo: "
								+ wifiInfo);
			} else {
				Log.e("babelten-engine",
						"WiFiService CheckCurrentWiFiStatus ---> WiFiInfo: NULL! ");
			}

			if (wifiInfo != null
					&& wifiInfo.getSSID() != null
					&& wifiInfo.getSSID().length() > 0
					&& isSsidAnAllowedNetwork(wifiInfo.getSSID().replace("\"",
							"")))
			// Connected to WiFi Network...
			{
				deviceMacAddr = wifiInfo.getMacAddress();

				String currentSSID = wifiInfo.getSSID().replace("\"", "");
				String currentBSSID = wifiInfo.getBSSID();

				Log.d("babelten-engine",
						"WiFiService CheckCurrentWiFiStatus ---> Connected to: "
								+ currentSSID + " Saved: " + lastConnectedSSID);

				// A switch needs both the SSID and the BSSID to differ from the saved ones. Moving
				// to another access point with the same SSID, or to the same BSSID under a new
				// name, keeps the session going.
				if ((lastConnectedSSID != null
						&& currentSSID != null && currentBSSID != null)
						&& (!currentSSID.equals(lastConnectedSSID))
						&& (lastConnectedBSSID != null && !currentBSSID
								.equals(lastConnectedBSSID))) {

					Log.d("babelten-engine",
							"WiFiService CheckCurrentWiFiStatus ---> DISCONNECTED FROM WIFI ! Evaluating Logs ...");

					// Traffic in KiB since the session started, with Wi-Fi bytes taken as total
					// minus mobile. For example, (5,242,880 − 4,194,304) / 1024 = 1024.0.
					double deltaWiFiTx = ((TrafficStats.getTotalTxBytes() - TrafficStats
							.getMobileTxBytes()) - lastWiFiTxBytes) / 1024.0;
					double deltaWiFiRx = ((TrafficStats.getTotalRxBytes() - TrafficStats
							.getMobileRxBytes()) - lastWiFiRxBytes) / 1024.0;

					Log.d("babelten-engine",
							"WiFiService CheckCurrentWiFiStatus ---> TX-Delta: "
									+ deltaWiFiTx + " RX-Delta:" + deltaWiFiRx);

					// Session length in seconds; for example, 90,500 ms gives 90.5.
					double connectionPeriod = (System.currentTimeMillis() - wifiConnectionTime) / 1000.0;

					// Copied into finals because the fields are overwritten for the new session
					// right after the thread starts.
					final String lastConnectedSSIDFinal = lastConnectedSSID;
					final String lastConnectedBSSIDFinal = lastConnectedBSSID;
					final String deviceMacAddrFinal = deviceMacAddr;

					Log.d("babelten-engine",
							"WiFiService CheckCurrentWiFiStatus ---> Connection Period: "
									+ connectionPeriod + " SENDING LOGS ...");

					Thread sendWifiLog = new Thread(new Runnable() {

						@Override
						public void run() {

							try {

								String versionName = mainService
										.getPackageManager().getPackageInfo(
												mainService.getPackageName(),
												0).versionName;

								// Sessions on friend networks are reported as "UserWiFi"; all
								// others keep the default type string.
								String wifiType = "Dradalor";

								if (friendSSIDList
										.contains(new SSIDDescriptor(
												lastConnectedSSIDFinal))) {
									wifiType = "UserWiFi";
								}

								String appName = mainService.getString(R.string.app_name_bb10)
										+ "-" + versionName;

								MessageDispatcher.sendWiFiStatsLog(mainService,
										appName, versionName, wifiType,
										lastConnectedSSIDFinal,
										lastConnectedBSSIDFinal,
										deviceMacAddrFinal, connectionPeriod,
										deltaWiFiTx, deltaWiFiRx);

							} catch (Exception e) {

								Log.e("babelten-engine",
										"WiFiService error sending login log !!! "
												+ e.getLocalizedMessage());
							}

						}
					});

					sendWifiLog.start();

					// The new session starts from the current counters and time, so the next log
					// covers only traffic after this switch.
					lastConnectedSSID = currentSSID;
					lastConnectedBSSID = currentBSSID;

					lastWiFiTxBytes = TrafficStats.getTotalTxBytes()
							- TrafficStats.getMobileTxBytes();
					lastWiFiRxBytes = TrafficStats.getTotalRxBytes()
							- TrafficStats.getMobileRxBytes();

					wifiConnectionTime = System.currentTimeMillis();
				}

				// Starts a session when none is recorded. After a switch above, lastConnectedSSID
				// holds the new SSID, so this block is skipped unless that SSID is empty.
				if (lastConnectedSSID == null
						|| lastConnectedSSID.length() == 0) {

					Log.d("babelten-engine",
							"WiFiService CheckCurrentWiFiStatus ---> NEW CONNECTION TO WIFI: "
									+ currentSSID);

					lastConnectedSSID = currentSSID;
					lastConnectedBSSID = currentBSSID;

					lastWiFiTxBytes = TrafficStats.getTotalTxBytes()
							- TrafficStats.getMobileTxBytes();
					lastWiFiRxBytes = TrafficStats.getTotalRxBytes()
							- TrafficStats.getMobileRxBytes();

					wifiConnectionTime = System.currentTimeMillis();

				}

			} else if ((wifiInfo != null
					&& wifiInfo.getSSID() != null
					&& wifiInfo.getSSID().replace("\"", "").length() != 0 &&
					wifiInfo.getSupplicantState().compareTo(SupplicantState.DISCONNECTED) != 0)
					|| lastConnectedSSID == null) {
				// No log is sent here. Either no session was open, or the device is on a network
				// outside the allowed lists and the open session is dropped.
				lastConnectedSSID = null;
			} else
			// WiFi Disconnected
			{

				// Wi-Fi is treated as lost. This branch is reached only with a saved SSID, and it
				// sends that session's log before clearing it.
				Log.d("babelten-engine",
						"WiFiService CheckCurrentWiFiStatus ---> DISCONNECTED FROM WIFI ! EVALUATING LOGS ...");

				double deltaWiFiTx = ((TrafficStats.getTotalTxBytes() - TrafficStats
						.getMobileTxBytes()) - lastWiFiTxBytes) / 1024.0;
				double deltaWiFiRx = ((TrafficStats.getTotalRxBytes() - TrafficStats
						.getMobileRxBytes()) - lastWiFiRxBytes) / 1024.0;

				Log.d("babelten-engine",
						"WiFiService CheckCurrentWiFiStatus ---> TX-Delta: "
								+ deltaWiFiTx + " RX-Delta:" + deltaWiFiRx);

				double connectionPeriod = (System.currentTimeMillis() - wifiConnectionTime) / 1000.0;
				Log.d("babelten-engine",
						"WiFiService CheckCurrentWiFiStatus ---> Connection Period: "
								+ connectionPeriod + " SENDING LOGS ...");

				final String lastConnectedSSIDFinal = lastConnectedSSID;
				final String lastConnectedBSSIDFinal = lastConnectedBSSID;
				final String deviceMacAddrFinal = deviceMacAddr;

				Thread sendWifiLog = new Thread(new Runnable() {

					@Override
					public void run() {

						try {

							String versionName = mainService
									.getPackageManager().getPackageInfo(
											mainService.getPackageName(), 0).versionName;

							String wifiType = "Dradalor";

							if (friendSSIDList.contains(new SSIDDescriptor(
									lastConnectedSSIDFinal))) {
								wifiType = "UserWiFi";
							}

							String appName = mainService.getString(R.string.app_name_bb10)
									+ "-" + versionName;

							MessageDispatcher.sendWiFiStatsLog(mainService,
									appName, versionName, wifiType,
									lastConnectedSSIDFinal,
									lastConnectedBSSIDFinal,
									deviceMacAddrFinal, connectionPeriod,
									deltaWiFiTx, deltaWiFiRx);

						} catch (Exception e) {

							Log.e("babelten-engine",
									"WiFiService error sending login log !!! "
											+ e.getLocalizedMessage());
						}

					}
				});

				sendWifiLog.start();

				// With the saved SSID null, the next allowed connection skips the switch block and
				// starts a fresh session through the new-connection block.
				lastConnectedSSID = null;
				lastConnectedBSSID = null;
			}
		}
	}

	// DRADALOR REMOTE NETWORK SELECTION RESPONSES
	@Override
	public void onReceive1xxResponse(int respCode) {
		// A 1xx answer carries no network, so local selection decides; clearing the flag lets the
		// next scan start an evaluation.
		Log.d("babelten-engine",
				"WiFiService RemoteNetworkSelectionListener ---> onReceive1xxResponse()");
		CandidateNetworkDescriptor cnDescr = localNetworkSelection();
		manageNewCandidateNetwork(cnDescr);
		isEvaluatingWifiStatus = false;
	}

	@Override
	public void onReceive2xxResponse(int respCode,
			CandidateNetworkDescriptor candidateNetwork, String loginToken,
			String verificationTokenUrl, String logoutUrl, int gatewayRespCode) {
		Log.d("babelten-engine",
				"WiFiService RemoteNetworkSelectionListener ---> onReceive2xxResponse()");
		// The server's candidate is applied as is; the login token, URLs and gateway code are not
		// used here.
		manageNewCandidateNetwork(candidateNetwork);
		isEvaluatingWifiStatus = false;
	}

	@Override
	public void onReceive3xxResponse(int respCode,
			CandidateNetworkDescriptor candidateNetwork) {
		Log.d("babelten-engine",
				"WiFiService RemoteNetworkSelectionListener ---> onReceive3xxResponse()");
		// A 3xx answer also carries a candidate, which is applied the same way as for 2xx.
		manageNewCandidateNetwork(candidateNetwork);
		isEvaluatingWifiStatus = false;
	}

	@Override
	public void onReceive4xxResponse(int respCode) {
		Log.d("babelten-engine",
				"WiFiService RemoteNetworkSelectionListener ---> onReceive4xxResponse()");
		// Also the fallback when scheduleRemoteNetworkSelection throws, called there with 400.
		CandidateNetworkDescriptor cnDescr = localNetworkSelection();
		manageNewCandidateNetwork(cnDescr);

		isEvaluatingWifiStatus = false;
	}

	private void manageNewCandidateNetwork(CandidateNetworkDescriptor cnDescr) {

		// Hands the chosen network to MainService, with its level as the Wi-Fi power. With no
		// candidate, it reports -100, the same floor localNetworkSelection starts from, and
		// replaces the selection with an empty descriptor.
		if (cnDescr != null) {

			int candidateNetworkSignalLevel = (int) cnDescr.getRssi();

			Log.d("babelten-engine", "WiFiService ---> Candidate Network: "
					+ cnDescr.getSsid() + "(" + candidateNetworkSignalLevel
					+ ")");

			mainService.setWifiPower(candidateNetworkSignalLevel);
			mainService.setSelectedWifinetwork(cnDescr);

		} else {
			Log.d("babelten-engine", "WiFiService ---> CandidateNetwork NOT FOUND !");
			mainService.setWifiPower(-100);
			// erase current network
			mainService
					.setSelectedWifinetwork(new CandidateNetworkDescriptor());
		}

	}

	/**
	 * Lets a client in the same process get this service instance from the IBinder returned by
	 * onBind.
	 */
	public class LocalBinder extends Binder {
		WiFiService getService() {
			return WiFiService.this;
		}
	}

}
