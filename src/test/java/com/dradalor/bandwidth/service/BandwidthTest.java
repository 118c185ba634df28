package com.dradalor.bandwidth.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import biz.dradalor.babelten.MainActivity;
import biz.dradalor.babelten.R;
import com.dradalor.babelten.MainService;
import com.dradalor.babelten.WiFiService;

import local.host.Host;
import local.host.MainScreen;
import local.host.Phone;
import local.servers.Portals;
import local.servers.Servers;

/**
 * The bandwidth job from the app's start: the engine's alarm comes due, AlarmReceiver starts
 * BandwidthService, which measures the hub's test file over Wi-Fi and over the mobile link, and
 * MainService's receiver hands over to mobile by its rule.
 */
@RunWith(RobolectricTestRunner.class)
public class BandwidthTest {

	private static final String HOTEL = "Dradalor-Hotel-Centrale", HOTEL_BSSID = "00:1d:0a:00:00:01";

	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wm = app.getSystemService(WifiManager.class);

	@Before
	public void phoneAndServers() throws IOException {
		Host.stop();
		Phone.setUp(app);
		Servers.start();
		Servers.reset();
		// in range: the hotspot and the user's own network
		shadowOf(wm).setScanResults(wm.getScanResults().stream().filter(sr -> sr.SSID.equals(HOTEL) || sr.SSID.equals(Phone.HOME)).toList());
	}

	@After
	public void endProcess() {
		Host.stop();
	}

	@Test
	public void theAlarmComesDueAndBothLinksAreMeasuredForTheEngine() {
		MainScreen.open();
		Host.startMainService(app);
		awaitSession(HOTEL);

		// the alarm the engine set for two minutes after its start
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertTrue(Host.runUntil(() -> estimation() != null, Duration.ofSeconds(30)));
		Intent measured = estimation();
		double wifi = measured.getDoubleExtra("wifiBandwidth", 0), mobile = measured.getDoubleExtra("mobileBandwidth", 0);
		assertEquals(HOTEL, measured.getStringExtra("ssid"));
		assertEquals(HOTEL_BSSID, measured.getStringExtra("bssid"));
		assertTrue(wifi + " kB/s", wifi > 0 && wifi < Double.POSITIVE_INFINITY);
		assertTrue(mobile + " kB/s", mobile > 0 && mobile < Double.POSITIVE_INFINITY);
		String received = "BandwidthEvaluationBroadcastReceiver ---> WiFi[" + HOTEL + "][" + wifi + "] Mobile[" + mobile + "]";
		assertTrue(Host.runUntil(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith(received))));
	}

	@Test
	public void theEngineHandsOverWhenMobileIsMoreThanHalfFasterOnAHotspotConnectedFiveMinutes() {
		MainActivity main = MainScreen.open().get();
		// the user's own network is a friend network
		shadowOf(main).clickMenuItem(R.id.menuWiFiNetworks);
		Host.runFor(Duration.ZERO);
		Dialog friends = ShadowDialog.getLatestDialog();
		((ListView) friends.findViewById(R.id.ssidList)).getChildAt(0).findViewById(R.id.ssidElementCheckBox).performClick();
		friends.findViewById(R.id.saveSsidListButton).performClick();
		Host.startMainService(app);
		awaitSession(HOTEL);

		// mobile 40 % faster, or connected for less than five minutes: the session stays
		measured(HOTEL, HOTEL_BSSID, 600, 1000, Duration.ofMinutes(6));
		measured(HOTEL, HOTEL_BSSID, 100, 1000, Duration.ofMinutes(4));
		assertEquals(MainService.ACTIVE, MainService.getStatus()[1]);
		assertTrue(Servers.portals().isLoggedIn(Portals.DRADALOR));

		// mobile 60 % faster after six minutes: logout, and the hotspot is held back
		measured(HOTEL, HOTEL_BSSID, 400, 1000, Duration.ofMinutes(6));
		assertTrue(Host.runUntil(() -> !Servers.portals().isLoggedIn(Portals.DRADALOR) && wm.getConnectionInfo().getNetworkId() == -1, Host.ENGINE_ROUND));
		assertEquals(MainService.LOGIN_ATTEMPTS_LIMIT, MainService.getInstance().getLoginErrorCount4SSID(HOTEL, HOTEL_BSSID));

		// so the engine takes the friend network, where no measurement hands over
		awaitSession(Phone.HOME);
		measured(Phone.HOME, "00:1d:0c:00:00:01", 100, 1000, Duration.ofMinutes(6));
		assertEquals(List.of(Phone.HOME, MainService.ACTIVE), List.of(MainService.getStatus()).subList(0, 2));
	}

	/** Waits until the engine is logged in to the network and a scan evaluation has seen the session start. */
	private void awaitSession(String ssid) {
		long before = WiFiService.wifiConnectionTime;
		BooleanSupplier seen = () -> ssid.equals(MainService.getStatus()[0]) && MainService.ACTIVE.equals(MainService.getStatus()[1])
				&& WiFiService.wifiConnectionTime != before;
		assertTrue(Host.runUntil(() -> {
			app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)); // the phone's scans
			return Host.runUntil(seen, Duration.ofSeconds(2));
		}, Host.ENGINE_ROUND));
	}

	/** BandwidthService's result as it broadcasts it, for a session that started the given time ago. */
	private void measured(String ssid, String bssid, double wifi, double mobile, Duration connectedFor) {
		WiFiService.wifiConnectionTime = System.currentTimeMillis() - connectedFor.toMillis();
		app.sendBroadcast(new Intent(BandwidthService.BANDWIDTH_ESTIMATION_ACTION).putExtra("wifiBandwidth", wifi)
				.putExtra("mobileBandwidth", mobile).putExtra("ssid", ssid).putExtra("bssid", bssid));
		Host.runFor(Duration.ZERO);
	}

	private Intent estimation() {
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> BandwidthService.BANDWIDTH_ESTIMATION_ACTION.equals(i.getAction()))
				.findFirst().orElse(null);
	}
}
