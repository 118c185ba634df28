// Stands in for the device the app runs on: a phone with its clock on the real date, a SIM of the allowed
// operator, mobile data on, Wi-Fi on with one configured network of the user's and some bundled hotspots in
// range, and last known GPS and network fixes near them. Robolectric's shadows hold the state; the Radio
// shadow answers for the Wi-Fi radio, the MobileData shadow for the mobile link next to it.
package local.host;

import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;

public final class Phone {

	public static final String OPERATOR = "Fastweb";
	public static final String IMSI = "222011234567890";
	/** The user's own network, configured on the phone. */
	public static final String HOME = "Home";

	private Phone() {
	}

	public static void setUp(Context context) {
		// the clock the looper, the alarms and the app's System.currentTimeMillis() agree on
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		ShadowTelephonyManager phone = shadowOf(tm);
		phone.setSimState(TelephonyManager.SIM_STATE_READY);
		phone.setSimOperatorName(OPERATOR);
		phone.setNetworkOperatorName(OPERATOR);
		phone.setSubscriberId(IMSI);
		// mobile data on and connected, on the default data subscription
		ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
		phone.setTelephonyManagerForSubscriptionId(1, tm);
		phone.setDataEnabled(true);
		phone.setDataState(TelephonyManager.DATA_CONNECTED);
		phone.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		ServiceState service = new ServiceState();
		service.setState(ServiceState.STATE_IN_SERVICE);
		service.setOperatorName(OPERATOR, OPERATOR, "22201");
		phone.setServiceState(service);

		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"" + HOME + "\"";
		home.preSharedKey = "\"home-passphrase\"";
		home.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wm.enableNetwork(wm.addNetwork(home), false);
		shadowOf(wm).setScanResults(List.of(
				scan("Dradalor-Hotel-Centrale", "00:1d:0a:00:00:01", "[ESS]", -55, 2412),
				scan("Roam-DradalorWISPR", "00:1d:0b:00:00:01", "[ESS]", -60, 2437),
				scan(HOME, "00:1d:0c:00:00:01", "[WPA2-PSK-CCMP][ESS]", -62, 2462),
				scan("Dradalor-Library-Civica", "00:1d:0a:00:00:02", "[ESS]", -71, 2412),
				scan("Roam-LepidaWISPR", "00:1d:0b:00:00:02", "[ESS]", -78, 5180)));

		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		long now = System.currentTimeMillis();
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 44.8025, 10.3301, 150, now - 120000));
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 44.80212, 10.32951, 12, now - 60000));
	}

	private static ScanResult scan(String ssid, String bssid, String capabilities, int level, int frequency) {
		return ShadowScanResult.newInstance(ssid, bssid, capabilities, level, frequency);
	}

	private static Location fix(String provider, double lat, double lon, float accuracy, long time) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setTime(time);
		return l;
	}
}
