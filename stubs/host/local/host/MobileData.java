// Stands in for the phone's mobile data link next to Wi-Fi (a shadow of ConnectivityManager, registered in
// robolectric.properties): the legacy HIPRI feature. startUsingNetworkFeature(TYPE_MOBILE, "enableHIPRI")
// brings up a connected TYPE_MOBILE_HIPRI network while mobile data is on (Phone) and fails while it is off;
// requestRouteToHost routes a host over that network while it is up; stopUsingNetworkFeature takes it down.
// The traffic itself goes over loopback like the rest. Everything else is Robolectric's ShadowConnectivityManager.
package local.host;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@Implements(ConnectivityManager.class)
public class MobileData extends ShadowConnectivityManager {

	/** The platform's answers to startUsingNetworkFeature. */
	private static final int APN_ALREADY_ACTIVE = 0, APN_REQUEST_STARTED = 1, APN_REQUEST_FAILED = 3;
	private static final String HIPRI = "enableHIPRI";

	@Implementation
	protected int startUsingNetworkFeature(int networkType, String feature) {
		if (networkType != ConnectivityManager.TYPE_MOBILE || !HIPRI.equals(feature)
				|| !RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class).isDataEnabled())
			return APN_REQUEST_FAILED;
		if (hipriUp())
			return APN_ALREADY_ACTIVE;
		setNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE_HIPRI, TelephonyManager.NETWORK_TYPE_LTE, true, true));
		return APN_REQUEST_STARTED;
	}

	@Implementation
	protected int stopUsingNetworkFeature(int networkType, String feature) {
		if (networkType == ConnectivityManager.TYPE_MOBILE && HIPRI.equals(feature))
			setNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI, null);
		return 1;
	}

	@Implementation
	protected boolean requestRouteToHost(int networkType, int hostAddress) {
		return networkType == ConnectivityManager.TYPE_MOBILE_HIPRI && hipriUp();
	}

	private boolean hipriUp() {
		NetworkInfo hipri = getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
		return hipri != null && hipri.isConnected();
	}
}
