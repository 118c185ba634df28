package com.dradalor.babelten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;

import biz.dradalor.babelten.MainActivity;
import biz.dradalor.babelten.R;

import local.host.Host;
import local.host.MainScreen;
import local.host.Phone;
import local.servers.Portals;
import local.servers.Servers;

/**
 * The engine's own jobs on a hotspot, run as the app joins them: the user launches the app and accepts the
 * disclaimer, the host starts MainService with its bound services, the phone's radio scans the hotspot of
 * each case. Taking over Wi-Fi, selection and login, low signal, session statistics, the connectivity check
 * and the login-error blacklist.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotEngineTest {

	private static final String HOTEL = "Dradalor-Hotel-Centrale";
	private static final String HOTEL_BSSID = "00:1d:0a:00:00:01";

	private final Application app = RuntimeEnvironment.getApplication();
	private WifiManager wm;

	@Before
	public void phoneAndServers() throws Exception {
		Host.stop();
		Phone.setUp(app);
		Servers.start();
		Servers.reset();
		wm = app.getSystemService(WifiManager.class);
	}

	@After
	public void endProcess() {
		Host.stop();
	}

	@Test
	public void theEngineTakesOverWifiRunsInTheForegroundAndFollowsTheLocation() {
		scan(Phone.HOME, "00:1d:0c:00:00:01", -62);
		int home = wm.getConfiguredNetworks().stream().filter(c -> c.SSID.equals("\"" + Phone.HOME + "\"")).findFirst().get().networkId;
		assertTrue(shadowOf(wm).isNetworkEnabled(home));
		MainScreen.open();
		MainService engine = Host.startMainService(app);
		Host.runFor(Duration.ZERO);

		assertFalse(shadowOf(wm).isNetworkEnabled(home));
		assertEquals(1, shadowOf(wm).getActiveLockCount());
		assertEquals(Settings.System.WIFI_SLEEP_POLICY_NEVER, Settings.System.getInt(app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, -1));
		Notification running = shadowOf(engine).getLastForegroundNotification();
		assertNotNull(running);
		assertEquals("Running", shadowOf(running).getContentText().toString());

		LocationManager lm = app.getSystemService(LocationManager.class);
		assertEquals(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER).getTime(), MainService.updatedLocation.getTime());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(44.8101);
		fix.setLongitude(10.3405);
		fix.setAccuracy(8);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		Host.runFor(Duration.ZERO);
		assertEquals(44.8101, MainService.updatedLocation.getLatitude(), 1e-9);
		assertEquals(10.3405, MainService.updatedLocation.getLongitude(), 1e-9);

		// the accurate fix pauses the updates for ten minutes; a service stopped meanwhile restarts none
		assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
		app.stopService(new Intent(app, MainService.class));
		Host.runFor(Duration.ZERO);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
		assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
	}

	@Test
	public void withTheHubDownTheEngineSelectsLocallyLogsInThroughTheSoapPortalAndSendsTheLoginLogOnceTheHubIsBack() {
		Servers.hub().setDown(true);
		scan(HOTEL, HOTEL_BSSID, -55);
		MainScreen.open();
		Host.startMainService(app);

		// five remote selection requests, 5 s apart, before the local selection
		assertTrue(Host.runUntil(() -> Servers.portals().isLoggedIn(Portals.DRADALOR) && MainService.ACTIVE.equals(MainService.getStatus()[1]), Host.ENGINE_ROUND));
		assertEquals(HOTEL, MainService.getStatus()[0]);
		assertTrue(logged("WiFiService RemoteNetworkSelectionListener ---> onReceive4xxResponse()").getAsBoolean());

		// the login thread sends its login log 5 s after the login, and once more 10 s after a failure
		assertTrue(Host.runUntil(logged("DradalorLoginLog ---> Error Sending Login Log (First Attempt)"), Duration.ofSeconds(20)));
		assertTrue(Servers.hub().getLogs().isEmpty());
		Servers.hub().setDown(false);
		assertTrue(Host.runUntil(() -> Servers.hub().getLogs("LOGIN").stream().anyMatch(log -> HOTEL.equals(log.getAsJsonObject("payload").get("ssid").getAsString())),
				Duration.ofSeconds(20)));
	}

	@Test
	public void aScanWithTheConnectedHotspotBelowTheLowThresholdLogsOutAtThePortal() {
		loggedInAtTheHotel();
		int low = BabelTenOptions.getLowWifiPowThreshold() - 4;
		scan(HOTEL, HOTEL_BSSID, low);
		scanCompleted();
		assertTrue(Host.runUntil(() -> !Servers.portals().isLoggedIn(Portals.DRADALOR) && MainService.DISCONNECTED.equals(MainService.getStatus()[1]), Host.ENGINE_ROUND));
		assertEquals(-1, wm.getConnectionInfo().getNetworkId());
	}

	@Test
	public void aSessionThatEndsIsReportedWithItsSsidAndLength() {
		MainActivity main = loggedInAtTheHotel();
		scanCompleted();
		assertTrue(Host.runUntil(() -> WiFiService.wifiConnectionTime != 0, Host.ENGINE_ROUND));
		long seen = WiFiService.wifiConnectionTime;
		Host.runFor(Duration.ofSeconds(5)); // the user stays online a while

		double tapped = (System.currentTimeMillis() - seen) / 1000.0;
		main.findViewById(R.id.radioButtonCellular).performClick();
		assertTrue(Host.runUntil(() -> MainService.DISCONNECTED.equals(MainService.getStatus()[1]) && !Servers.portals().isLoggedIn(Portals.DRADALOR), Host.ENGINE_ROUND));
		scanCompleted();
		assertTrue(Host.runUntil(() -> Servers.hub().getLogs("WIFI_STATS").size() == 1, Host.ENGINE_ROUND));
		double reported = (System.currentTimeMillis() - seen) / 1000.0;

		JsonObject stats = Servers.hub().getLogs("WIFI_STATS").get(0).getAsJsonObject("payload");
		assertEquals(HOTEL, stats.get("ssid").getAsString());
		assertEquals(HOTEL_BSSID, stats.get("bssid").getAsString());
		double period = stats.get("connectionPeriod").getAsDouble();
		assertTrue(period + " s, the user left after " + tapped + " s", period >= tapped && period <= reported);
	}

	@Test
	public void theConnectivityCheckLogsOutOfASessionTheGatewayDropped() {
		long started = System.currentTimeMillis();
		loggedInAtTheHotel();
		Servers.portals().endSession(Portals.DRADALOR);
		// the first check comes at the first evaluation 120 s or more after the engine started
		assertTrue(Host.runUntil(() -> MainService.DISCONNECTED.equals(MainService.getStatus()[1]), Duration.ofSeconds(180)));
		assertTrue(System.currentTimeMillis() - started >= 120_000);
		assertEquals(-1, wm.getConnectionInfo().getNetworkId());
	}

	@Test
	public void aConnectivityCheckWhoseFirstProbeFailsAndSecondAnswersKeepsTheSession() {
		loggedInAtTheHotel();
		Servers.portals().failProbes(1);
		ReflectionHelpers.callInstanceMethod(Host.boundService(WiFiService.class), "checkWiFiConnectivity", ClassParameter.from(String.class, HOTEL));
		assertEquals(MainService.ACTIVE, MainService.getStatus()[1]);
		assertTrue(Servers.portals().isLoggedIn(Portals.DRADALOR));
	}

	@Test
	public void aRefusedAccountBlacklistsTheLocationAfterTheLimit() {
		// a SIM whose account the operator's table lacks: the hub answers 401, the portal refuses it
		shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("222019876543210");
		scan(HOTEL, HOTEL_BSSID, -55);
		MainScreen.open();
		Host.startMainService(app);
		MainService engine = MainService.getInstance();
		for (int refusals = 1; refusals <= MainService.LOGIN_ATTEMPTS_LIMIT; refusals++) {
			int expected = refusals;
			// the login thread reports the refusal, then leaves the hotspot
			assertTrue("refusal " + refusals, Host.runUntil(() -> Servers.hub().getLogs("WIFI_ERROR").size() == expected && wm.getConnectionInfo().getNetworkId() == -1, Host.ENGINE_ROUND));
			JsonObject error = Servers.hub().getLogs("WIFI_ERROR").get(refusals - 1).getAsJsonObject("payload");
			assertEquals(HOTEL, error.get("ssid").getAsString());
			assertEquals(306, error.get("errorCode").getAsInt());
			assertEquals(refusals, engine.getLoginErrorCount4SSID(HOTEL, HOTEL_BSSID));
			scanCompleted();
		}

		// the next evaluation finds no location to select, so no login starts
		assertTrue(Host.runUntil(() -> "".equals(MainService.getStatus()[0]), Host.ENGINE_ROUND));
		assertEquals(MainService.LOGIN_ATTEMPTS_LIMIT, Servers.hub().getLogs("WIFI_ERROR").size());
		assertEquals(MainService.LOGIN_ATTEMPTS_LIMIT, engine.getLoginErrorCount4SSID(HOTEL, HOTEL_BSSID));
		assertFalse(Servers.portals().isLoggedIn(Portals.DRADALOR));
	}

	/** The main screen with the engine logged in to the hotel's hotspot, the only network in range. */
	private MainActivity loggedInAtTheHotel() {
		scan(HOTEL, HOTEL_BSSID, -55);
		MainActivity main = MainScreen.open().get();
		Host.startMainService(app);
		assertTrue(Host.runUntil(() -> Servers.portals().isLoggedIn(Portals.DRADALOR) && MainService.ACTIVE.equals(MainService.getStatus()[1]), Host.ENGINE_ROUND));
		return main;
	}

	private void scan(String ssid, String bssid, int level) {
		shadowOf(wm).setScanResults(List.of(ShadowScanResult.newInstance(ssid, bssid, "[ESS]", level, 2412)));
	}

	/** Whether the app has logged a line that starts with the text. */
	private static BooleanSupplier logged(String start) {
		return () -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith(start));
	}

	/** The phone's scan completes: the engine evaluates at once unless an evaluation is running. */
	private void scanCompleted() {
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}
}
