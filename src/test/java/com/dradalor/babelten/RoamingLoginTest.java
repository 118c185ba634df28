/*
 * Runs one case per roaming login type, each with a single hotspot named after that type in the
 * scan results. The case opens the main screen, starts the engine and waits until the local portal
 * reports that type logged in and the engine status is active. It then checks that the expected
 * login thread class was started and that the hub received a LOGIN log for the SSID. Finally it
 * taps the cellular choice and waits for the portal logout and a disconnected status.
 */
package com.dradalor.babelten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;

import android.app.Application;
import android.net.wifi.WifiManager;

import com.dradalor.babelten.login.DradalorWISPRWifiLoginThread;
import com.dradalor.babelten.login.FreeHotspotWISPRWifiLoginThread;
import com.dradalor.babelten.login.GenericWISPRWifiLoginThread;
import com.dradalor.babelten.login.LepidaWifiLoginThread;

import biz.dradalor.babelten.MainActivity;
import biz.dradalor.babelten.R;
import local.host.Host;
import local.host.MainScreen;
import local.host.Phone;
import local.servers.Servers;

/**
 * Each roaming login type of the bundled roaming list, alone in range: the engine selects its network
 * locally, logs in through that type's login thread, reports the login to the hub, and logs out through
 * that type's logout when the user chooses mobile.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RoamingLoginTest {

	/**
	 * The "{0}" pattern names each case after its login type string, so a failing run shows which
	 * type broke.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> loginTypes() {
		// Each row pairs the type name, which names both the portal account and the SSID suffix,
		// with the thread class expected in the start log line.
		return List.of(new Object[][] { { "DradalorWISPR", DradalorWISPRWifiLoginThread.class }, { "LepidaWISPR", LepidaWifiLoginThread.class },
				{ "FreeHotspotWISPR", FreeHotspotWISPRWifiLoginThread.class }, { "GenericWISPR", GenericWISPRWifiLoginThread.class } });
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final String loginType;
	private final Class<?> loginThread;

	/**
	 * The parameterized runner builds one instance per row, so both fields are fixed for the whole
	 * case.
	 */
	public RoamingLoginTest(String loginType, Class<?> loginThread) {
		this.loginType = loginType;
		this.loginThread = loginThread;
	}

	@Before
	public void phoneAndServers() throws Exception {
		// Stopping the host first keeps a previous case's engine from carrying state into this
		// one.
		Host.stop();
		Phone.setUp(app);
		Servers.start();
		Servers.reset();
	}

	@After
	public void endProcess() {
		Host.stop();
	}

	@Test
	public void theRoamingNetworkAloneIsLoggedInReportedAndLoggedOutWhenMobileIsChosen() {
		String ssid = "Roam-" + loginType;
		// The hotspot is alone in range with an open "[ESS]" capability, so local selection has
		// only this network to pick.
		shadowOf(app.getSystemService(WifiManager.class)).setScanResults(List.of(ShadowScanResult.newInstance(ssid, "00:1d:0b:00:00:09", "[ESS]", -60, 2437)));
		MainActivity activity = MainScreen.open().get();
		Host.startMainService(app);

		assertTrue(Host.runUntil(() -> Servers.portals().isLoggedIn(loginType) && MainService.getStatus()[1].equals(MainService.ACTIVE), Host.ENGINE_ROUND));
		assertEquals(ssid, MainService.getStatus()[0]);
		// For the GenericWISPR row, this looks for "Starting GenericWISPRWifiLoginThread for:
		// Roam-GenericWISPR".
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Starting " + loginThread.getSimpleName() + " for: " + ssid)));
		// the thread posts its login log 5 s after the login
		assertTrue(Host.runUntil(() -> Servers.hub().getLogs("LOGIN").stream().anyMatch(log -> ssid.equals(log.getAsJsonObject("payload").get("ssid").getAsString())),
				Duration.ofSeconds(20)));

		// The cellular radio button is the user's choice of mobile, which must drive the type's
		// own logout.
		activity.findViewById(R.id.radioButtonCellular).performClick();
		assertTrue(Host.runUntil(() -> !Servers.portals().isLoggedIn(loginType) && MainService.getStatus()[1].equals(MainService.DISCONNECTED), Host.ENGINE_ROUND));
	}
}
