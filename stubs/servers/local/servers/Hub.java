// Stands in for the app's hub (hub.provider.example, hub.wifinet.example, hub.example, hub.portal.example,
// service.wifinet.example): its configuration, location and roaming lists (kept in data/hub/), the date of
// its last location-list change and the bandwidth test file; remote network selection with the tokens it
// issues and verifies; and the collector of the logs the app posts.
package local.servers;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Hub {

	static final String TOKEN_VERIFICATION_URL = "https://hub.provider.example/babelten/v2/api/verify.php";
	private static final Set<String> HOSTS = Set.of("hub.provider.example", "hub.wifinet.example", "hub.example",
			"hub.portal.example", "service.wifinet.example");
	private static final byte[] TEST_FILE = new byte[500000];
	static {
		new Random(500000).nextBytes(TEST_FILE);
	}

	private JsonObject configuration;
	private JsonArray locations;
	private JsonArray roaming;
	private String locationListDate;
	private final List<JsonObject> logs = new ArrayList<>();
	/** Issued tokens: token → {device MAC, SSID, account}. */
	private final Map<String, String[]> tokens = new HashMap<>();
	private volatile int failure;
	private volatile boolean down;

	synchronized void reset() {
		configuration = Servers.readJson("hub/conf.json").getAsJsonObject();
		locations = Servers.readJson("hub/newloc.json").getAsJsonArray();
		roaming = Servers.readJson("hub/roaming.json").getAsJsonArray();
		locationListDate = Servers.readText("hub/lastmodify.txt").trim();
		logs.clear();
		tokens.clear();
		failure = 0;
		down = false;
	}

	/** Every hub request answers this HTTP status (e.g. 500); 0 serves normally. */
	public void setFailure(int httpStatus) {
		failure = httpStatus;
	}

	/** A hub that is down: connections are closed without an answer. */
	public void setDown(boolean down) {
		this.down = down;
	}

	public synchronized int getConfigurationVersion() {
		return configuration.get("configurationVersionNumber").getAsInt();
	}

	public synchronized void setConfigurationVersion(int version) {
		configuration.addProperty("configurationVersionNumber", version);
	}

	/** The date of the last location-list change, "dd/MM/yyyy" (optionally followed by a time). */
	public synchronized void setLocationListDate(String date) {
		locationListDate = date;
	}

	/** The logs received so far (LogDescriptor JSON objects with a valid checksum), oldest first. */
	public synchronized List<JsonObject> getLogs() {
		return new ArrayList<>(logs);
	}

	/** The logs received so far whose header event is that one (LOGIN, WIFI_ERROR, WIFI_STATS), oldest first. */
	public synchronized List<JsonObject> getLogs(String event) {
		return logs.stream().filter(log -> event.equals(str(log.getAsJsonObject("header"), "event"))).toList();
	}

	synchronized JsonObject location(String key, String value) {
		for (JsonElement e : locations) {
			JsonObject l = e.getAsJsonObject();
			if (value != null && value.equals(str(l, key)))
				return l;
		}
		return null;
	}

	/** The roaming networks with that SSID (ssid) or login type (loginType). */
	synchronized List<JsonObject> roamingNetworks(String key, String value) {
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement e : roaming)
			if (value != null && value.equals(str(e.getAsJsonObject(), key)))
				found.add(e.getAsJsonObject());
		return found;
	}

	boolean handle(Servers.Call c) throws IOException {
		if (!HOSTS.contains(c.host))
			return false;
		if (down)
			throw new IOException("hub down");
		if (failure != 0) {
			c.send(failure, "text/plain", "Hub error " + failure);
			return true;
		}
		switch (c.path) {
		case "/conf.php":
			c.send(200, "application/json", text(configuration));
			return true;
		case "/loc_new.php":
			c.send(200, "application/json", text(locations));
			return true;
		case "/babelten/v2/api/roaming/networks.php":
			roaming(c);
			return true;
		case "/impianti/lastmodify.asp":
			c.send(200, "text/plain", text(locationListDate));
			return true;
		case "/babelten/v2/api/blogin.php":
			c.send(200, "application/json", select(c).toString());
			return true;
		case "/babelten/v2/api/verify.php":
			c.send(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><TokenVerification><STATUS>"
					+ (verify(c.param("mac"), c.param("token")) ? "OK" : "KO") + "</STATUS></TokenVerification>");
			return true;
		case "/babelten/v1/api/babelten.php":
		case "/v1/api/log.php":
			collect(c);
			return true;
		case "/babelten/v2/api/bandwidth/testfile.bin":
			sendTestFile(c);
			return true;
		default:
			return false;
		}
	}

	/** The bandwidth test file at a link's pace, 50 kB every 5 ms: a download takes some 50 ms, as over a real link. */
	private static void sendTestFile(Servers.Call c) throws IOException {
		c.ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		c.ex.sendResponseHeaders(200, TEST_FILE.length);
		try (OutputStream os = c.ex.getResponseBody()) {
			for (int at = 0; at < TEST_FILE.length; at += 50000) {
				os.write(TEST_FILE, at, Math.min(50000, TEST_FILE.length - at));
				os.flush();
				Thread.sleep(5);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private synchronized String text(Object o) {
		return o.toString();
	}

	/** The roaming partners' networks, for the list query of an application that names itself. */
	private void roaming(Servers.Call c) throws IOException {
		if (!"list".equals(c.param("q")) || c.param("appName") == null)
			c.send(400, "application/json", "{\"error\":\"unknown query\"}");
		else
			c.send(200, "application/json", text(roaming));
	}

	/**
	 * Remote network selection: from the scan in the request, the strongest network of the location
	 * list (status 200, with a token for the remote login), else the strongest roaming network (300,
	 * a local login); 404 when none is known, 401 for wrong credentials, 400 for a bad request.
	 */
	private JsonObject select(Servers.Call c) {
		JsonObject reply = new JsonObject();
		JsonObject req;
		try {
			req = JsonParser.parseString(c.body).getAsJsonObject();
		} catch (Exception e) {
			req = null;
		}
		if (req == null || str(req, "deviceMac") == null || !req.has("networkList") || !req.get("networkList").isJsonArray()) {
			reply.addProperty("status", 400);
			return reply;
		}
		String user = str(req, "username");
		String account = user != null && user.startsWith("zr/") ? user.substring(3) : user;
		if (!Servers.authentic(account, str(req, "password"))) {
			reply.addProperty("status", 401);
			return reply;
		}
		JsonObject best = null;
		boolean bestIsLocation = false;
		double bestRssi = 0;
		for (JsonElement e : req.getAsJsonArray("networkList")) {
			JsonObject n = e.getAsJsonObject();
			String ssid = str(n, "ssid");
			JsonObject loc = location("ssid", ssid);
			boolean isLocation = loc != null && "y".equals(str(loc, "active"));
			if (!isLocation && roamingNetworks("ssid", ssid).isEmpty())
				continue;
			double rssi = n.has("rssi") ? n.get("rssi").getAsDouble() : -100;
			if (best == null || (isLocation && !bestIsLocation) || (isLocation == bestIsLocation && rssi > bestRssi)) {
				best = n;
				bestIsLocation = isLocation;
				bestRssi = rssi;
			}
		}
		if (best == null) {
			reply.addProperty("status", 404);
			return reply;
		}
		String ssid = str(best, "ssid");
		reply.addProperty("ssid", ssid);
		reply.addProperty("bssid", str(best, "bssid") == null ? "" : str(best, "bssid"));
		if (!bestIsLocation) {
			reply.addProperty("status", 300);
			reply.addProperty("network_type", "dradalor-roaming-ssid");
			return reply;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		synchronized (this) {
			tokens.put(token, new String[] { str(req, "deviceMac"), ssid, account });
		}
		reply.addProperty("status", 200);
		reply.addProperty("network_type", "dradalor-ssid-remotelogin");
		reply.addProperty("token", token);
		reply.addProperty("tokenVerificationUrl", TOKEN_VERIFICATION_URL);
		reply.addProperty("logoutUrl", Portals.GATEWAY + "/logout");
		// 110: the gateway already has the device logged in; 0: the remote login is prepared.
		reply.addProperty("respCode", Servers.portals().isLoggedIn(Portals.DRADALOR) ? 110 : 0);
		return reply;
	}

	/** A token is good once, for the device it was issued to; it opens the session at the Dradalor gateway. */
	private boolean verify(String mac, String token) {
		String[] issued;
		synchronized (this) {
			issued = token == null ? null : tokens.get(token);
			if (issued == null || !issued[0].equals(mac))
				return false;
			tokens.remove(token);
		}
		Servers.portals().open(Portals.DRADALOR, issued[2]);
		return true;
	}

	/** Records a posted LogDescriptor whose checksum is md5("babelten#" + header timestamp). */
	private void collect(Servers.Call c) throws IOException {
		if (!c.method.equals("POST")) {
			c.send(405, "application/json", "{\"result\":\"error\",\"message\":\"POST only\"}");
			return;
		}
		JsonObject log = null;
		String timestamp = null;
		try {
			log = JsonParser.parseString(c.body).getAsJsonObject();
			timestamp = str(log.getAsJsonObject("header"), "timestamp");
		} catch (Exception e) {
			log = null;
		}
		if (log == null || timestamp == null || !md5("babelten#" + timestamp).equals(str(log, "checksum"))) {
			c.send(400, "application/json", "{\"result\":\"error\",\"message\":\"bad log or checksum\"}");
			return;
		}
		synchronized (this) {
			logs.add(log);
		}
		c.send(200, "application/json", "{\"result\":\"ok\"}");
	}

	private static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}
}
