/*
 * Joins the device to the saved Wi-Fi network whose SSID matches the given name, then reports the
 * result to MainService. run() calls loginProcedure. If the current connection already has that
 * SSID and a nonzero IP, it is accepted as is. Otherwise the matching saved configuration is
 * enabled, reconnect is called, and the thread blocks on this object's monitor for up to 20
 * seconds, until the inner receiver signals association or gives up. The flag correct_associated
 * is shared between the login thread and that receiver under the same monitor, and the outcome
 * goes through either manageLoginError or manageLoginSuccess.
 */
package com.dradalor.babelten;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public class FriendWifiLoginThread implements Runnable {

	/**
	 * Reason codes passed to MainService.setStateWifiDisconnected; within this class only
	 * INTERFACE_CONNECTION_ERROR is used. The last two values are 5210 and 5211 rather than 530
	 * and 531.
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

	private MainService mainService;
	private ConnectivityManager cm;
	private WifiManager wm;
	/**
	 * Written by loginProcedure or by the receiver's onReceive and read after the wait. The
	 * receiver writes it while holding this object's monitor, so the waiting thread sees the new
	 * value once wait() reacquires the lock.
	 */
	private boolean correct_associated = false;
	private String ssid;

	/**
	 * The given MainService supplies the system connectivity and Wi-Fi services, hosts the
	 * receiver registration and receives the result callbacks.
	 */
	public FriendWifiLoginThread(String ssid, MainService context) {
		cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mainService = context;
		this.ssid = ssid;
	}

	@Override
	public void run() {
		main();
	}

	/**
	 * Every exception from the login is caught here, so it ends as a log entry instead of escaping
	 * the thread; in that case MainService may not have been told the outcome.
	 */
	private void main() {
		Log.d("babelten-engine", "FriendWiFiLoginThread: run");
		try {
			loginProcedure();
			Log.d("babelten-engine",
					"FriendWiFiLoginThread: loginProcedure end");

		} catch (Exception e) {
			Log.e("babelten-engine",
					"FriendWiFiLoginThread Exception: " + e.getLocalizedMessage());
		}
	}

	private void loginProcedure() {
		boolean old_assoc_state = false;
		WifiInfo wi;
		int netId = -1, highestPriority = -1;

		Log.d("babelten-engine", "PrivateLogin ---> Starting Login to: " + ssid);

		Log.d("babelten-engine",
				"FriendWiFiLoginThread: networkPreference: "
						+ cm.getNetworkPreference());
		Log.d("babelten-engine", "FriendWiFiLoginThread: SSID: " + ssid);

		// --- VERIFY IF A WIFI NETWORK (WITH THE PROPER ESSID) IS ALREADY ASSOCIATED
		wi = wm.getConnectionInfo();
		// getSSID can return the name wrapped in double quotes, so the quotes are stripped before
		// comparing. A zero IP address means there is a link but no address yet, and that is not
		// counted as associated.
		if (wi != null && wi.getSSID() != null && wi.getSSID().replace("\"", "").equals(ssid)
				&& wi.getIpAddress() != 0) {
			correct_associated = true;
			old_assoc_state = true;
			Log.d("babelten-engine",
					"FriendWiFiLoginThread: rete gi√† associata");
		} else {
			// --- NETWORK IS NOT ASSOCIATED, I CALL RECONNECT CODE
			List<WifiConfiguration> wcl = wm.getConfiguredNetworks();
			// getConfiguredNetworks returns null while Wi-Fi is off: no network to enable.
			if (wcl != null)
			for (WifiConfiguration wc : wcl) {
				// Saved configurations store the SSID inside double quotes, hence the quoted
				// comparison. The loop does not stop at a match, so if several entries share the
				// SSID the last one's networkId is used; with no match netId stays -1.
				if (wc.SSID != null && wc.SSID.equals("\"" + ssid + "\"")) {
					Log.d("babelten-engine",
							"FriendWiFiLoginThread: EQUALS");
					netId = wc.networkId;
					Log.d("babelten-engine",
							"FriendWiFiLoginThread: NetId: " + netId);
				}
				if (wc.priority > highestPriority) {
					highestPriority = wc.priority;
				}
			}

			// --- REGISTER ON NETWORK STATE CHANGE BROADCASTER
			NewWifiStateBroadcastReceiver nwsBr = new NewWifiStateBroadcastReceiver();
			nwsBr.intentCount=0;
			// The receiver is registered and the wait is started while this monitor is held.
			// onReceive synchronizes on the same object, so a broadcast that arrives before wait()
			// blocks until the wait releases the lock, and its notify cannot be lost.
			synchronized (this) {
				try{
				mainService.registerReceiver(nwsBr, new IntentFilter(
						WifiManager.NETWORK_STATE_CHANGED_ACTION));
				} catch (Exception ex) {
					Log.e("babelten-engine",ex.getLocalizedMessage());
				}
				// With the second argument true, the system disables the other configured networks
				// so that this one is tried.
				boolean res = wm.enableNetwork(netId, true);
				Log.d("babelten-engine",
						"FriendWiFiLoginThread: netId > -1: netId = " + netId);
				Log.d("babelten-engine",
						"FriendWiFiLoginThread: enableNetwork result: " + res);
				// Checked again right after enabling, since the device may already be on the
				// network; in that case the receiver is removed at once and no wait happens.
				wi = wm.getConnectionInfo();
				if (wi != null && wi.getSSID() != null &&
						wi.getSSID().replace("\"", "").equals(ssid)	&& wi.getIpAddress() != 0) {
					correct_associated = true;
					Log.d("babelten-engine",
							"FriendWiFiLoginThread: correct_associated = true\n");
					nwsBr.registered = false;
					try{
						mainService.unregisterReceiver(nwsBr);
					} catch (Exception ex) {
						Log.e("babelten-engine",ex.getLocalizedMessage());
					}
				} else {
					wm.reconnect();
					Log.d("babelten-engine",
							"FriendWiFiLoginThread: reconnect\n");

					try {
						// Returns when the receiver calls notify or after 20000 ms without a
						// signal. Either way correct_associated decides the outcome below, and the
						// receiver is unregistered only after waking.
						this.wait(20000);
						try{
							mainService.unregisterReceiver(nwsBr);
						} catch (Exception ex) {
							Log.e("babelten-engine",ex.getLocalizedMessage());
						}
						Log.d("babelten-engine",
								"FriendWiFiLoginThread: risvegliato dopo attesa associazione\n");
						Log.d("babelten-engine",
								"FriendWiFiLoginThread: risvegliato dopo attesa associazione\n");
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		
		if (!correct_associated) {
			Log.e("babelten-engine",
					"FriendWiFiLoginThread: login fallito, impossibile associare rete wifi. Ssid: " + ssid);
			Log.d("babelten-engine",
					"FriendWiFiLoginThread: associazione fallita\n");
			// Only a network this thread tried to enable is disabled and disconnected. When no
			// saved configuration matched, netId is -1 and the device's Wi-Fi is left as it was.
			if (!old_assoc_state && netId > -1) {
				wm.disableNetwork(netId);
				wm.disconnect();
			}
			manageLoginError(INTERFACE_CONNECTION_ERROR);

		} else {
			Log.d("babelten-engine",
					"FriendWiFiLoginThread: rete associata ");
			Log.d("babelten-engine",
					"FriendWiFiLoginThread: rete associata\n");
			Log.w("babelten-engine",
					"FriendWiFiLoginThread: " + cm.getNetworkPreference());

			// When the network was already associated, the configuration scan was skipped, so
			// netId reaches MainService as -1. The reason code is -1 on success.
			manageLoginSuccess((short)-1, netId);
		}
	}

	/**
	 * Records the SSID (without quotes) and BSSID the device is on when the failure happens, which
	 * can be a network other than ssid, then reports the disconnected state with the given reason
	 * code.
	 */
	private void manageLoginError(short reasonCode) {
		Log.d("babelten-engine", "PrivateWiFiLogin(" + ssid + ") ---> Login Error !");
		
		// Adding the BSSID to the Wi-Fi Connection Error Logs
		if (wm != null) {
			WifiInfo wifiInfo = wm.getConnectionInfo();
			if (wifiInfo != null && wifiInfo.getSSID()!=null &&  wifiInfo.getBSSID()!=null) {
				mainService.addWiFiConnectionErrorLog(wifiInfo.getSSID().replace("\"", ""), wifiInfo.getBSSID());
			}
		}
		
		mainService.setStateWifiDisconnected(reasonCode);
	}
	
	/**
	 * Clears stored connection errors for the current SSID and BSSID, then reports the connected
	 * state with the netId found by loginProcedure.
	 */
	private void manageLoginSuccess(short reasonCode, int netId) {
		Log.d("babelten-engine", "PrivateWiFiLogin(" + ssid + ") ---> Login Success !");
		
		// Deleting BSSIDs from Wi-Fi Connection Logs
		if (wm != null) {
			WifiInfo wifiInfo = wm.getConnectionInfo();
			if (wifiInfo != null && wifiInfo.getSSID()!=null &&  wifiInfo.getBSSID()!=null) {
				mainService.deleteWiFiConnectionLogs4SSID(wifiInfo.getSSID().replace("\"", ""), wifiInfo.getBSSID());
			}
		}
		
		mainService.setStateWifiConnected(reasonCode, netId);
	}

	// Wakes the waiting login thread once the network is associated, or after too many state changes
	class NewWifiStateBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Counts broadcasts that did not show the target network. The check uses the value from
		 * before the increment, so the 12th such broadcast (old value 11) is the first to wake the
		 * thread.
		 */
		public int intentCount = 0;
		public boolean registered= false;
		@Override
		public void onReceive(Context c, Intent intent) {
			// Locks the outer instance, the same monitor the login thread waits on. A notify that
			// arrives when no thread is waiting has no effect.
			synchronized (FriendWifiLoginThread.this) {
				WifiInfo wi = wm.getConnectionInfo();
				if (wi != null && wi.getSSID() != null &&
						wi.getSSID().replace("\"", "").equals(ssid)	&& wi.getIpAddress() != 0) {
					correct_associated = true;
					FriendWifiLoginThread.this.notify();
				} else if( intentCount++ > 10){
					FriendWifiLoginThread.this.notify();
				}
			}
		}
	}
	
}
