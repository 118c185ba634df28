// Stands in for the hotspot side of the network: the connectivity-check pages (service.example,
// service.provider.example, connectivity.example) and the page the Dradalor gateway probe fetches
// (www.wordreference.com); the Dradalor gateway (gw.wifinet.example) with its SOAP login service
// (secure.portal.example) and its inside-only page (secure.wifinet.example); the roaming partners' portals:
// a WISPr gateway (wispr.roaming.example), a WISPr gateway with result polling (portal.provider.example),
// a META-refresh chain to a WISPr gateway (login.hotspot.example) and the Lepida portal (HTTPS on its own
// port, JSON replies); and the logout fallbacks (clicklogout.biz, clicklogout.example).
// Each portal keeps whether its one client, the app, is logged in. While the phone is associated with one
// of a portal's SSIDs and not logged in, that portal intercepts the probes as its protocol goes.
package local.servers;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.google.gson.JsonObject;

public class Portals {

	/** The Dradalor locations' portal (SOAP login service and gateway); the others are named by their roaming loginType. */
	public static final String DRADALOR = "Dradalor";
	static final String GATEWAY = "http://gw.wifinet.example";
	private static final String SOAP_ENV = "http://www.w3.org/2003/05/soap-envelope";

	private static final class Portal {
		final String name;
		final String host;
		boolean loggedIn;
		String account;
		/** Logins accepted but not yet completed at the gateway: session id → account. */
		final Map<String, String> pending = new HashMap<>();

		Portal(String name, String host) {
			this.name = name;
			this.host = host;
		}

		String url(boolean https, String path) {
			return (https ? "https://" : "http://") + host + path;
		}
	}

	private final Map<String, Portal> portals = new HashMap<>();
	private Portal active;
	private JsonObject activeRecord;
	private int failingProbes;

	Portals() {
		for (Portal p : new Portal[] { new Portal(DRADALOR, "gw.wifinet.example"), new Portal("DradalorWISPR", "wispr.roaming.example"),
				new Portal("GenericWISPR", "portal.provider.example"), new Portal("FreeHotspotWISPR", "login.hotspot.example"),
				new Portal("LepidaWISPR", null) })
			portals.put(p.name, p);
	}

	synchronized void reset() {
		for (Portal p : portals.values()) {
			p.loggedIn = false;
			p.account = null;
			p.pending.clear();
		}
		active = null;
		activeRecord = null;
		failingProbes = 0;
	}

	/** The SSID decides the portal: a location of the hub's list → Dradalor; a roaming network → its loginType; else open internet. */
	void associate(String ssid) {
		String s = ssid == null ? null : ssid.replace("\"", "");
		JsonObject location = Servers.hub().location("ssid", s);
		List<JsonObject> roaming = Servers.hub().roamingNetworks("ssid", s);
		synchronized (this) {
			activeRecord = location != null ? location : roaming.isEmpty() ? null : roaming.get(0);
			active = location != null ? portals.get(DRADALOR) : activeRecord == null ? null : portals.get(Hub.str(activeRecord, "loginType"));
		}
	}

	/** The portal the probes currently reach (DRADALOR or a loginType), null on open internet. */
	public synchronized String getActivePortal() {
		return active == null ? null : active.name;
	}

	public synchronized boolean isLoggedIn(String portal) {
		return portals.get(portal).loggedIn;
	}

	synchronized void open(String portal, String account) {
		Portal p = portals.get(portal);
		p.loggedIn = true;
		p.account = account;
	}

	/** The gateway ends the portal's session on its side (idle time-out, operator): the probes are intercepted again. */
	public synchronized void endSession(String portal) {
		portals.get(portal).loggedIn = false;
	}

	boolean handle(Servers.Call c) throws IOException {
		switch (c.host) {
		case "service.example":
		case "connectivity.example":
			return probe(c, "/ConnectivityTest/test.html", "ConnectivityTest-OK");
		case "service.provider.example":
			return probe(c, "/ProviderConnectivityTest/test.html", "ProviderConnectivityTest-OK");
		case "www.wordreference.com":
			return probe(c, null, page("Dictionary", "Words and their meanings."));
		case "secure.wifinet.example":
			boolean inside = DRADALOR.equals(getActivePortal());
			c.send(inside ? 200 : 403, "text/html", page("Dradalor", inside ? "Dradalor network." : "Reachable only from a Dradalor network."));
			return true;
		case "secure.portal.example":
			if (!c.path.equals("/SmartClientWebService/AutLogin.asmx"))
				return false;
			soapLogin(c);
			return true;
		case "clicklogout.biz":
		case "clicklogout.example":
			Portal current;
			synchronized (this) {
				current = active;
			}
			logoff(current, c);
			return true;
		}
		for (Portal p : portals.values())
			if (c.host.equals(p.host))
				return p.name.equals(DRADALOR) ? gateway(p, c) : wispr(p, c);
		return false;
	}

	/** The next connectivity-check probes fail (503), as on a link that drops for a moment. */
	public synchronized void failProbes(int count) {
		failingProbes = count;
	}

	/** A probe page: its own answer on open internet or once logged in, the captive answer of the portal otherwise. */
	private boolean probe(Servers.Call c, String path, String answer) throws IOException {
		Portal p;
		JsonObject record;
		boolean fail;
		synchronized (this) {
			p = active != null && !active.loggedIn ? active : null;
			record = activeRecord;
			fail = path != null && path.equals(c.path) && failingProbes > 0;
			if (fail)
				failingProbes--;
		}
		if (fail) {
			c.send(503, "text/plain", "Service unavailable");
			return true;
		}
		if (p == null) {
			if (path != null && !path.equals(c.path))
				return false;
			c.send(200, path != null ? "text/plain" : "text/html", answer);
			return true;
		}
		switch (p.name) {
		case DRADALOR:
			String location = GATEWAY + "/login?lt=" + enc(Hub.str(record, "type").toLowerCase()) + "&loc=" + enc(Hub.str(record, "id"));
			c.redirect(location, "text/html", page("Dradalor Wi-Fi", "<a href=\"" + Servers.xml(location) + "\">Log in</a>"));
			break;
		case "FreeHotspotWISPR":
			c.send(200, "text/html", metaRefresh(p.url(false, "/welcome")));
			break;
		case "LepidaWISPR":
			c.redirect(lepidaUrl("/lepida/"), "text/html", page("Lepida Wi-Fi", "Log in at the portal."));
			break;
		case "GenericWISPR":
			// The redirect alone; the WISPr data is on the landing page.
			c.redirect(p.url(false, "/portal"), "text/html", page("Hotspot", "Moved to the portal."));
			break;
		default:
			c.redirect(p.url(false, "/portal"), "text/html", wisprPage(redirectXml(p, record)));
		}
		return true;
	}

	/** The Dradalor gateway: its login page, the authentication the SOAP service hands out, logout. */
	private boolean gateway(Portal p, Servers.Call c) throws IOException {
		switch (c.path) {
		case "/login":
			c.send(200, "text/html", page("Dradalor Wi-Fi", "Log in with the BabelTen app."));
			return true;
		case "/auth":
			String account;
			synchronized (this) {
				account = p.pending.remove(String.valueOf(c.param("session")));
				if (account != null) {
					p.loggedIn = true;
					p.account = account;
				}
			}
			c.send(200, "text/html", wisprPage(wispr("AuthenticationReply", 120, account != null ? 50 : 100, "")));
			return true;
		case "/logout":
			logoff(p, c);
			return true;
		default:
			return false;
		}
	}

	/** The SOAP 1.2 login service: checks query string (the gateway's location), user and password. */
	private void soapLogin(Servers.Call c) throws IOException {
		Document d = null;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			d = f.newDocumentBuilder().parse(new InputSource(new StringReader(c.body)));
		} catch (Exception e) {
			d = null;
		}
		if (!c.method.equals("POST") || d == null || d.getElementsByTagNameNS("*", "Login").getLength() == 0) {
			c.send(400, "application/soap+xml; charset=utf-8", envelope("<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code>"
					+ "<soap:Reason><soap:Text xml:lang=\"en\">No Login request</soap:Text></soap:Reason></soap:Fault>"));
			return;
		}
		String user = text(d, "Username");
		String password = text(d, "Password");
		Map<String, String> query = Servers.Call.parse(text(d, "QueryString"), new HashMap<>());
		JsonObject location = Servers.hub().location("id", query.get("loc"));
		String fields;
		if (user.isEmpty() || password.isEmpty()) {
			fields = "<Code>302</Code>";
		} else if (location == null) {
			fields = "<Code>301</Code>";
		} else if (!"y".equals(Hub.str(location, "active"))) {
			fields = "<Code>305</Code>";
		} else if (!Servers.authentic(user, password)) {
			fields = "<Code>306</Code>";
		} else {
			String session = UUID.randomUUID().toString().replace("-", "");
			synchronized (this) {
				portals.get(DRADALOR).pending.put(session, user);
			}
			fields = "<Code>100</Code><RedirectURL>" + GATEWAY + "/auth?session=" + session + "</RedirectURL><LogoutURL>" + GATEWAY + "/logout</LogoutURL>";
		}
		c.send(200, "application/soap+xml; charset=utf-8",
				envelope("<LoginResponse xmlns=\"http://portal.example\"><LoginResult>" + fields + "</LoginResult></LoginResponse>"));
	}

	/**
	 * A WISPr gateway: the login page (Redirect, 100), the login (AuthenticationReply 120: 50, or 201
	 * with a results URL where the gateway completes it, or 100 refused), the results poll
	 * (AuthenticationPollReply 140), logoff (LogoffReply 130). The FreeHotspot one reaches its WISPr page
	 * through two META refreshes.
	 */
	private boolean wispr(Portal p, Servers.Call c) throws IOException {
		JsonObject record;
		synchronized (this) {
			record = active == p ? activeRecord : null;
		}
		boolean polled = !p.name.equals("DradalorWISPR");
		String logoff = "<LogoffURL>" + p.url(false, "/logoff") + "</LogoffURL>";
		switch (c.path) {
		case "/welcome":
			if (!p.name.equals("FreeHotspotWISPR"))
				return false;
			c.send(200, "text/html", metaRefresh(p.url(false, "/wispr")));
			return true;
		case "/portal":
		case "/wispr":
			c.send(200, "text/html", wisprPage(redirectXml(p, record)));
			return true;
		case "/login":
			String account = account(p, c.param("UserName"), c.param("Password"));
			String reply;
			synchronized (this) {
				if (account == null) {
					reply = wispr("AuthenticationReply", 120, 100, "<ReplyMessage>Login failed</ReplyMessage>");
				} else if (polled) {
					String session = UUID.randomUUID().toString().replace("-", "");
					p.pending.put(session, account);
					reply = wispr("AuthenticationReply", 120, 201, "<ReplyMessage>Authentication pending</ReplyMessage><LoginResultsURL>"
							+ p.url(true, "/results?session=" + session) + "</LoginResultsURL>" + logoff);
				} else {
					p.loggedIn = true;
					p.account = account;
					reply = wispr("AuthenticationReply", 120, 50, "<ReplyMessage>Login succeeded</ReplyMessage>" + logoff);
				}
			}
			c.send(200, "text/html", wisprPage(reply));
			return true;
		case "/results":
			String done;
			synchronized (this) {
				done = p.pending.remove(String.valueOf(c.param("session")));
				if (done != null) {
					p.loggedIn = true;
					p.account = done;
				}
			}
			c.send(200, "text/html", wisprPage(wispr("AuthenticationPollReply", 140, done != null ? 50 : 100,
					done != null ? "<ReplyMessage>Login succeeded</ReplyMessage>" + logoff : "<ReplyMessage>Login failed</ReplyMessage>")));
			return true;
		case "/logoff":
			logoff(p, c);
			return true;
		default:
			return false;
		}
	}

	/** The Lepida portal, on its own HTTPS port: a page, a JSON login and logout. */
	boolean lepida(Servers.Call c) throws IOException {
		Portal p = portals.get("LepidaWISPR");
		String user = c.param("username");
		String reply;
		switch (c.path) {
		case "/lepida/":
			c.send(200, "text/html", page("Lepida Wi-Fi", "Log in with your account."));
			return true;
		case "/lepida/login":
			String password = c.param("password");
			String account = account(p, user, password);
			synchronized (this) {
				if (user == null || user.isEmpty() || password == null || password.isEmpty())
					reply = "{\"code\":302,\"msg\":\"empty credentials\"}";
				else if (account == null)
					reply = "{\"code\":306,\"msg\":\"access failure\"}";
				else if (p.loggedIn)
					reply = "{\"code\":70,\"msg\":\"already connected\"}";
				else {
					p.loggedIn = true;
					p.account = account;
					reply = "{\"code\":100,\"msg\":\"login ok\"}";
				}
			}
			break;
		case "/lepida/logout":
			synchronized (this) {
				if (!p.loggedIn)
					reply = "{\"code\":303,\"msg\":\"already logged out\"}";
				else if (!p.account.equals(user))
					reply = "{\"code\":309,\"msg\":\"unauthorized\"}";
				else {
					p.loggedIn = false;
					reply = "{\"code\":100,\"msg\":\"logout ok\"}";
				}
			}
			break;
		default:
			return false;
		}
		c.send(200, "application/json", reply);
		return true;
	}

	/** Ends the session: ResponseCode 150, or 255 when there was none. */
	private void logoff(Portal p, Servers.Call c) throws IOException {
		boolean was;
		synchronized (this) {
			was = p != null && p.loggedIn;
			if (was)
				p.loggedIn = false;
		}
		c.send(200, "text/html", wisprPage(wispr("LogoffReply", 130, was ? 150 : 255, "")));
	}

	/** The account of a roaming login: the username is realm + "/" + account when the network's record has a realm. */
	private String account(Portal p, String user, String password) {
		if (user == null)
			return null;
		for (JsonObject r : Servers.hub().roamingNetworks("loginType", p.name)) {
			String realm = Hub.str(r, "realm") == null ? "" : Hub.str(r, "realm");
			String account = realm.isEmpty() ? user : user.startsWith(realm + "/") ? user.substring(realm.length() + 1) : null;
			if (account != null && Servers.authentic(account, password))
				return account;
		}
		return null;
	}

	private static String redirectXml(Portal p, JsonObject record) {
		String ssid = record == null ? p.name : Hub.str(record, "ssid");
		String name = record == null ? p.name : Hub.str(record, "roamingProvider");
		return wispr("Redirect", 100, 0, "<AccessProcedure>1.0</AccessProcedure><AccessLocation>" + Servers.xml(ssid) + "</AccessLocation><LocationName>"
				+ Servers.xml(name) + "</LocationName><LoginURL>" + p.url(true, "/login") + "</LoginURL>");
	}

	private static String wispr(String message, int type, int code, String fields) {
		return "<WISPAccessGatewayParam xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><" + message + "><MessageType>" + type + "</MessageType><ResponseCode>"
				+ code + "</ResponseCode>" + fields + "</" + message + "></WISPAccessGatewayParam>";
	}

	private static String wisprPage(String xml) {
		return "<html><head><title>Hotspot</title></head><body>Hotspot login\n<!--<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml + "\n--></body></html>";
	}

	private static String metaRefresh(String url) {
		return "<html><head><META http-equiv=\"refresh\" content=\"0; URL=" + url + "\"></head><body>Redirecting...</body></html>";
	}

	private static String page(String title, String body) {
		return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	private static String text(Document d, String element) {
		NodeList n = d.getElementsByTagNameNS("*", element);
		return n.getLength() == 0 ? "" : n.item(0).getTextContent().trim();
	}

	private static String lepidaUrl(String path) {
		return "https://" + System.getProperty("babelten.lepida.address", "127.0.0.1:7871") + path;
	}

	private static String enc(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}
}
