package com.dradalor.babelten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import biz.dradalor.babelten.MainActivity;
import biz.dradalor.babelten.R;

import com.google.gson.JsonObject;

import local.host.Host;
import local.host.MainScreen;
import local.host.Phone;
import local.servers.Portals;
import local.servers.Servers;

/**
 * What the engine checks while it runs a hotspot session: the session statistics it reports once the
 * session ends, the connectivity check that logs out of a session the gateway dropped, and the login
 * errors that blacklist a location whose portal refuses the SIM's account.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionChecksTest {

	private static final String HOTSPOT = "Dradalor-Hotel-Centrale";
	private static final String BSSID = "00:1d:0a:00:00:01";

	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wifiManager = app.getSystemService(WifiManager.class);

	@Before
	public void phoneAndServers() throws Exception {
		Host.stop();
		Phone.setUp(app);
		Servers.start();
		Servers.reset();
		shadowOf(wifiManager).setScanResults(List.of(ShadowScanResult.newInstance(HOTSPOT, BSSID, "[ESS]", -55, 2412)));
	}

	@After
	public void endProcess() {
		Host.stop();
	}

	@Test
	public void aSessionThatEndsIsReportedWithItsSsidAndLength() {
		MainActivity main = MainScreen.open().get();
		Host.startMainService(app);
		assertTrue(Host.runUntil(() -> MainService.ACTIVE.equals(MainService.getStatus()[1]) && Servers.portals().isLoggedIn(Portals.DRADALOR), Host.ENGINE_ROUND));
		scanCompleted();
		assertTrue(Host.runUntil(() -> WiFiService.wifiConnectionTime != 0, Host.ENGINE_ROUND));
		long seen = WiFiService.wifiConnectionTime;
		Host.runFor(Duration.ofSeconds(5)); // the user stays online a while

		double tapped = (System.currentTimeMillis() - seen) / 1000.0;
		main.findViewById(R.id.radioButtonCellular).performClick();
		assertTrue(Host.runUntil(() -> MainService.DISCONNECTED.equals(MainService.getStatus()[1]) && !Servers.portals().isLoggedIn(Portals.DRADALOR), Host.ENGINE_ROUND));
		scanCompleted();
		assertTrue(Host.runUntil(() -> logs("WIFI_STATS").size() == 1, Host.ENGINE_ROUND));
		double reported = (System.currentTimeMillis() - seen) / 1000.0;

		JsonObject stats = logs("WIFI_STATS").get(0).getAsJsonObject("payload");
		assertEquals(HOTSPOT, stats.get("ssid").getAsString());
		assertEquals(BSSID, stats.get("bssid").getAsString());
		double period = stats.get("connectionPeriod").getAsDouble();
		assertTrue(period + " s, the user left after " + tapped + " s", period >= tapped && period <= reported);
	}

	@Test
	public void theConnectivityCheckLogsOutOfASessionTheGatewayDropped() {
		MainScreen.open();
		long started = System.currentTimeMillis();
		Host.startMainService(app);
		assertTrue(Host.runUntil(() -> MainService.ACTIVE.equals(MainService.getStatus()[1]) && Servers.portals().isLoggedIn(Portals.DRADALOR), Host.ENGINE_ROUND));

		Servers.portals().endSession(Portals.DRADALOR);
		// the first check comes at the first evaluation 120 s or more after the engine started
		assertTrue(Host.runUntil(() -> MainService.DISCONNECTED.equals(MainService.getStatus()[1]), Duration.ofSeconds(180)));
		assertTrue(System.currentTimeMillis() - started >= 120_000);
		assertEquals(-1, wifiManager.getConnectionInfo().getNetworkId());
	}

	@Test
	public void aRefusedAccountBlacklistsTheLocationAfterTheLimit() {
		// a SIM whose account the operator's table lacks: the hub answers 401, the portal refuses it
		shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("222019876543210");
		MainScreen.open();
		Host.startMainService(app);
		MainService engine = MainService.getInstance();
		for (int refusals = 1; refusals <= MainService.LOGIN_ATTEMPTS_LIMIT; refusals++) {
			int expected = refusals;
			// the login thread reports the refusal, then leaves the hotspot
			assertTrue("refusal " + refusals, Host.runUntil(() -> logs("WIFI_ERROR").size() == expected && wifiManager.getConnectionInfo().getNetworkId() == -1, Host.ENGINE_ROUND));
			JsonObject error = logs("WIFI_ERROR").get(refusals - 1).getAsJsonObject("payload");
			assertEquals(HOTSPOT, error.get("ssid").getAsString());
			assertEquals(306, error.get("errorCode").getAsInt());
			assertEquals(refusals, engine.getLoginErrorCount4SSID(HOTSPOT, BSSID));
			scanCompleted();
		}

		// the next evaluation finds no location to select, so no login starts
		assertTrue(Host.runUntil(() -> "".equals(MainService.getStatus()[0]), Host.ENGINE_ROUND));
		assertEquals(MainService.LOGIN_ATTEMPTS_LIMIT, logs("WIFI_ERROR").size());
		assertEquals(MainService.LOGIN_ATTEMPTS_LIMIT, engine.getLoginErrorCount4SSID(HOTSPOT, BSSID));
		assertFalse(Servers.portals().isLoggedIn(Portals.DRADALOR));
	}

	/** The phone's scan completes: the engine evaluates at once unless an evaluation is running. */
	private void scanCompleted() {
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	private static List<JsonObject> logs(String event) {
		return Servers.hub().getLogs().stream().filter(log -> event.equals(log.getAsJsonObject("header").get("event").getAsString())).toList();
	}
}
