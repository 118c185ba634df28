/*
 * Drives the roaming login threads against a loopback HTTP gateway that records every request and
 * answers with WISPr XML wrapped in an HTML comment. Each test queues XML per path with serve(),
 * runs a login, then checks the recorded method, path, query and body, the reasons the thread
 * reported, and any stored logout URL. The generic thread's login procedure is called through
 * reflection with the gateway's probe URL. The Dradalor thread instead probes through
 * ConnectivityChecker.CONN_CHECK_URL, which the tests point at the gateway and tearDown restores.
 */
package com.dradalor.babelten.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dradalor.babelten.BabelTenOptions;
import com.dradalor.babelten.MainService;
import com.dradalor.babelten.storage.WiFiNetworkPreferencesManager;
import com.solbevex.rest.util.ConnectivityChecker;
import com.sun.net.httpserver.HttpServer;

import local.servers.Servers;

/**
 * The WISPr exchange of GenericWISPRWifiLoginThread against a local gateway: the thread fetches the
 * probe page, extracts the WISPr block of its HTML comment, parses it with WISPrInfoHandler and
 * follows what it reads (NextURL, LoginURL, LoginResultsURL with Delay, ResponseCode, LogoffURL).
 * The other roaming login threads where they read the same gateway, or send the credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class WISPrGatewayLoginTest {

	/**
	 * The SSID follows the "Roam-" naming that the roaming cases use for the generic type.
	 */
	private static final String SSID = "Roam-GenericWISPR";

	private HttpServer gateway;
	private String base;
	/** Path → WISPr XML served there (several for successive calls); the pages embed it in a comment. */
	private final Map<String, List<String>> pages = new HashMap<>();
	/** Per request: method, path, raw query, body. */
	private final List<String[]> seen = new ArrayList<>();
	/**
	 * A stub engine that records reason codes, so the threads report to it instead of a running
	 * engine.
	 */
	private StateService service;
	private GenericWISPRWifiLoginThread thread;
	/**
	 * The original connectivity check URL is kept here because several tests redirect that static
	 * field to the gateway.
	 */
	private final String connCheckUrl = ConnectivityChecker.CONN_CHECK_URL;

	/** The service a login thread reports to, keeping the reasons of the states it is given. */
	public static class StateService extends MainService {
		/**
		 * Both connected and disconnected reasons land in this one list in call order, so tests
		 * compare the sequence of reasons only.
		 */
		final List<Short> states = new ArrayList<>();

		/**
		 * No call to super, so a reported state changes nothing on the phone.
		 */
		@Override
		public void setStateWifiDisconnected(short reason) {
			states.add(reason);
		}

		@Override
		public void setStateWifiConnected(short reason, int id) {
			states.add(reason);
		}
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address; the real port is read
		// back for base.
		gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		gateway.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String xml;
			// The lock keeps the request record and the page queues consistent while the handler
			// runs on the server's dispatcher thread.
			synchronized (seen) {
				seen.add(new String[] { ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(), body });
				List<String> p = pages.get(path);
				// With two queued replies on /results, the first call removes and serves the Delay
				// reply, and every later call serves the last one. An unregistered path serves an
				// empty block.
				xml = p == null || p.isEmpty() ? "" : p.size() > 1 ? p.remove(0) : p.get(0);
			}
			// The XML sits after an XML declaration inside an HTML comment, so the thread must
			// extract it from the page before parsing.
			byte[] page = ("<html><head><title>Hotspot</title></head><body>Welcome\n<!--<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ xml + "\n--></body></html>").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, page.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(page);
			}
		});
		gateway.start();
		base = "http://127.0.0.1:" + gateway.getAddress().getPort();
		// Clearing the stored logout URL lets tests assert that a run without LogoffURL leaves it
		// null.
		BabelTenOptions.setUrlGatewayLogout(null);

		// The phone is already on the hotspot, so the thread skips the association.
		service = Robolectric.buildService(StateService.class).get();
		// The connection info reports the hotspot's SSID with an address, matching the setup
		// comment above.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(SSID);
		shadowOf(info).setInetAddress(InetAddress.getByName("10.0.0.23"));
		shadowOf((WifiManager) service.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// The slash in the user name checks form encoding; it must reach the gateway as %2F.
		thread = new GenericWISPRWifiLoginThread(SSID, "partner/user", "secret", service);
	}

	@After
	public void tearDown() {
		gateway.stop(0);
		// the thread's probe turns redirects off for the whole process
		HttpURLConnection.setFollowRedirects(true);
		ConnectivityChecker.CONN_CHECK_URL = connCheckUrl;
	}

	/**
	 * For example, wispr("Proxy", 110, f) gives the WISPAccessGatewayParam root holding Proxy with
	 * MessageType 110 followed by f.
	 */
	private static String wispr(String message, int type, String fields) {
		return "<WISPAccessGatewayParam xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><" + message + "><MessageType>" + type
				+ "</MessageType>" + fields + "</" + message + "></WISPAccessGatewayParam>";
	}

	private void serve(String path, String... xml) {
		// The list is copied into an ArrayList because the handler removes entries from it.
		pages.put(path, new ArrayList<>(List.of(xml)));
	}

	private LoginResultDescriptor login() {
		return ReflectionHelpers.callInstanceMethod(thread, "loginProcedure", ClassParameter.from(String.class, base + "/probe"));
	}

	@Test
	public void followsTheGatewayThroughProxyRedirectAndPolling() {
		serve("/probe", wispr("Proxy", 110, "<ResponseCode>200</ResponseCode><NextURL>" + base + "/portal?from=probe&lang=it</NextURL>"));
		serve("/portal", wispr("Redirect", 100, "<ResponseCode>0</ResponseCode><AccessProcedure>1.0</AccessProcedure>"
				+ "<AccessLocation>" + SSID + "</AccessLocation><LoginURL>" + base + "/login?ap=7&lang=it</LoginURL>"));
		serve("/login", wispr("AuthenticationReply", 120, "<ResponseCode>201</ResponseCode><LoginResultsURL>" + base
				+ "/results?session=42&lang=it</LoginResultsURL>"));
		serve("/results", wispr("AuthenticationPollReply", 140, "<ResponseCode>201</ResponseCode><Delay> 0 </Delay>"),
				wispr("AuthenticationPollReply", 140, "<ResponseCode>50</ResponseCode><LogoffURL>" + base + "/logoff?session=42&lang=it</LogoffURL>"));

		// A reason of -1 is the success result. The five requests are the probe, the portal, the
		// login POST and two polls of /results.
		assertEquals(-1, login().getReason());
		assertEquals(5, seen.size());
		assertArrayEquals(new String[] { "GET", "/portal", "from=probe&lang=it", "" }, seen.get(1));
		// The login goes as a form POST to the LoginURL, keeping the URL's own query string.
		assertArrayEquals(new String[] { "POST", "/login", "ap=7&lang=it", "UserName=partner%2Fuser&Password=secret" }, seen.get(2));
		assertArrayEquals(new String[] { "GET", "/results", "session=42&lang=it", "" }, seen.get(3));
		assertEquals("/results", seen.get(4)[1]);
		String logoff = base + "/logoff?session=42&lang=it";
		// The LogoffURL of the final poll reply is stored both in the options and in the network
		// preferences.
		assertEquals(logoff, BabelTenOptions.getUrlGatewayLogout());
		assertEquals(logoff, WiFiNetworkPreferencesManager.getStoredLastLogoutUrl(service));
	}

	@Test
	public void absentElementsAreNotInvented() {
		// A success without LogoffURL stores no logout URL.
		serve("/probe", wispr("Redirect", 100, "<ResponseCode>0</ResponseCode><LoginURL>" + base + "/login</LoginURL>"));
		serve("/login", wispr("AuthenticationReply", 120, "<ResponseCode>50</ResponseCode>"));
		assertEquals(-1, login().getReason());
		assertNull(BabelTenOptions.getUrlGatewayLogout());

		// A page without a WISPr block sends no login.
		pages.clear();
		seen.clear();
		// Only the probe was requested, so no login was sent.
		assertEquals(GenericWISPRWifiLoginThread.GENERIC_OR_TIMED_OUT, login().getReason());
		assertEquals(1, seen.size());
	}

	@Test
	public void escapedAmpersandsOfTheGatewayAreReadOnce() {
		// The gateway's &amp; must be decoded once to &, giving the query "ap=7&lang=it" rather
		// than a literal "&amp;".
		serve("/probe", wispr("Redirect", 100, "<ResponseCode>0</ResponseCode><LoginURL>" + base + "/login?ap=7&amp;lang=it</LoginURL>"));
		serve("/login", wispr("AuthenticationReply", 120, "<ResponseCode>50</ResponseCode><LogoffURL>" + base + "/logoff?session=42&amp;lang=it</LogoffURL>"));
		assertEquals(-1, login().getReason());
		assertEquals("ap=7&lang=it", seen.get(1)[2]);
		assertEquals(base + "/logoff?session=42&lang=it", BabelTenOptions.getUrlGatewayLogout());

		// DradalorWISPR reads the same gateway through the connectivity check
		seen.clear();
		serve("/login", wispr("AuthenticationReply", 120, "<ResponseCode>100</ResponseCode>"));
		// The Dradalor thread probes whatever this static URL names, so pointing it at /probe
		// makes it read the same Redirect page.
		ConnectivityChecker.CONN_CHECK_URL = base + "/probe";
		// run() is called directly, so the whole exchange finishes on the test thread before the
		// assertions.
		new DradalorWISPRWifiLoginThread(SSID, "partner/user", "secret", service).run();
		// Entry 0 is the probe and entry 1 the login POST, sent with the same decoded query and
		// encoded body.
		assertArrayEquals(new String[] { "POST", "/login", "ap=7&lang=it", "UserName=partner%2Fuser&Password=secret" }, seen.get(1));
	}

	@Test
	public void aDradalorWISPRGatewayReplyOfAnotherTypeIsAFailure() {
		ConnectivityChecker.CONN_CHECK_URL = base + "/probe";
		// The first run gets a Proxy reply at the probe instead of a Redirect with a LoginURL.
		serve("/probe", wispr("Proxy", 110, "<ResponseCode>200</ResponseCode><NextURL>" + base + "/portal</NextURL>"));
		new DradalorWISPRWifiLoginThread(SSID, "partner/user", "secret", service).run();
		serve("/probe", wispr("Redirect", 100, "<ResponseCode>0</ResponseCode><LoginURL>" + base + "/login</LoginURL>"));
		// The second run reaches the login but gets a poll reply type where an authentication
		// reply is read.
		serve("/login", wispr("AuthenticationPollReply", 140, "<ResponseCode>201</ResponseCode>"));
		new DradalorWISPRWifiLoginThread(SSID, "partner/user", "secret", service).run();
		// Each run reports exactly one reason, and both runs count as HTTP_CONNECTION_FAILED.
		assertEquals(List.of(DradalorWISPRWifiLoginThread.HTTP_CONNECTION_FAILED, DradalorWISPRWifiLoginThread.HTTP_CONNECTION_FAILED), service.states);
	}

	@Test
	public void freeHotspotWithEmptyCredentialsLeavesTheNetworkThePhoneIsOn() throws Exception {
		WifiManager wm = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"Home\"";
		int homeId = wm.addNetwork(home);
		wm.enableNetwork(homeId, true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(info).setNetworkId(homeId);
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
		// The phone is connected to and enabled on a home network, not the roaming hotspot.
		shadowOf(wm).setConnectionInfo(info);

		// The empty password is the case under test.
		new FreeHotspotWISPRWifiLoginThread("Roam-FreeHotspotWISPR", "partner/user", "", service).run();
		assertEquals(List.of(FreeHotspotWISPRWifiLoginThread.ILLEGAL_CREDENTIALS), service.states);
		// After rejecting the credentials, the thread leaves the phone on the home network and
		// that network still enabled.
		assertEquals(homeId, wm.getConnectionInfo().getNetworkId());
		assertTrue(shadowOf(wm).isNetworkEnabled(homeId));
	}

	@Test
	public void lepidaSendsCredentialsWithReservedCharactersAsTyped() throws Exception {
		// This test uses the shared local servers instead of the loopback gateway, so it starts
		// them and resets their state.
		Servers.start();
		Servers.reset();
		Map<String, String> accounts = ReflectionHelpers.getStaticField(Servers.class, "accounts");
		// Both the account name and the password contain +, & and = characters; the name also has
		// no space, while the password has one.
		accounts.put("guest+1&co", "a=b&c d");
		Servers.setAssociatedSsid("Roam-LepidaWISPR");
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Roam-LepidaWISPR");
		shadowOf(info).setInetAddress(InetAddress.getByName("10.0.0.23"));
		shadowOf((WifiManager) service.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		try {
			new LepidaWifiLoginThread("Roam-LepidaWISPR", "guest+1&co", "a=b&c d", service).run();
			assertTrue(Servers.portals().isLoggedIn("LepidaWISPR"));
			// One reported state with reason -1 means the login succeeded with the credentials as
			// typed.
			assertEquals(List.of((short) -1), service.states);
		} finally {
			// Clearing the associated SSID and resetting in finally keeps a failed assertion from
			// leaving state behind for other tests.
			Servers.setAssociatedSsid(null);
			Servers.reset();
		}
	}
}
