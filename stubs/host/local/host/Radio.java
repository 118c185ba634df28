// Stands in for the phone's Wi-Fi radio (a shadow of WifiManager, registered in robolectric.properties).
// When the app enables a network with attemptConnect, or asks to reconnect, the radio associates right
// after the call returns (on the main looper, as a radio's event comes) if that network is in the scan and
// not already the associated one: the connection info gets its SSID, the BSSID from the scan and an IP
// address, the local servers learn which network the phone is on (start them first: Servers.start()),
// and NETWORK_STATE_CHANGED is sent with a CONNECTED NetworkInfo. disconnect() drops the association and
// sends DISCONNECTED (when it was associated). Everything else is Robolectric's ShadowWifiManager.
package local.host;

import java.net.InetAddress;
import java.net.UnknownHostException;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import local.servers.Servers;

@Implements(WifiManager.class)
public class Radio extends ShadowWifiManager {

	/** The address the hotspot's DHCP hands out. */
	private static final byte[] IP = { 10, 0, 0, 23 };

	@Implementation
	@Override
	protected boolean enableNetwork(int netId, boolean attemptConnect) {
		boolean enabled = super.enableNetwork(netId, attemptConnect);
		if (enabled && attemptConnect)
			associateSoon(netId);
		return enabled;
	}

	@Implementation
	@Override
	protected boolean reconnect() {
		if (getLastEnabledNetwork() == null)
			return false;
		associateSoon(getLastEnabledNetwork().first);
		return true;
	}

	@Implementation
	protected boolean disconnect() {
		if (getConnectionInfo().getNetworkId() != -1) {
			WifiInfo none = ShadowWifiInfo.newInstance();
			((ShadowWifiInfo) Shadow.extract(none)).setSupplicantState(SupplicantState.DISCONNECTED);
			setConnectionInfo(none);
			Servers.setAssociatedSsid(null);
			announce(NetworkInfo.DetailedState.DISCONNECTED, none);
		}
		return true;
	}

	private void associateSoon(int netId) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (getConnectionInfo().getNetworkId() != netId)
				associate(netId);
		});
	}

	private void associate(int netId) {
		WifiConfiguration config = getWifiConfiguration(netId);
		String ssid = config == null || config.SSID == null ? null : config.SSID.replace("\"", "");
		ScanResult inRange = null;
		if (ssid != null && getScanResults() != null)
			for (ScanResult sr : getScanResults())
				if (sr.SSID.equals(ssid) && (inRange == null || sr.level > inRange.level))
					inRange = sr;
		if (inRange == null)
			return;
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo link = Shadow.extract(info);
		link.setSSID(ssid);
		link.setBSSID(inRange.BSSID);
		link.setRssi(inRange.level);
		link.setFrequency(inRange.frequency);
		link.setNetworkId(netId);
		link.setSupplicantState(SupplicantState.COMPLETED);
		try {
			link.setInetAddress(InetAddress.getByAddress(IP));
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
		setConnectionInfo(info);
		Servers.setAssociatedSsid(ssid);
		announce(NetworkInfo.DetailedState.CONNECTED, info);
	}

	private static void announce(NetworkInfo.DetailedState state, WifiInfo info) {
		boolean connected = state == NetworkInfo.DetailedState.CONNECTED;
		Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, connected));
		if (connected) {
			intent.putExtra(WifiManager.EXTRA_BSSID, info.getBSSID());
			intent.putExtra(WifiManager.EXTRA_WIFI_INFO, info);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}
}
