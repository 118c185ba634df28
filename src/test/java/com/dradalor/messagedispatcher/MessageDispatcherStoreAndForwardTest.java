/*
 * The hub is marked down before each test, so the login log sent through MessageDispatcher cannot
 * be delivered and must end up as a stored row. The test reads that row back through
 * MessageDispatcherStorageDataSource and checks the stored request and its JSON body. It then
 * brings the hub up, replays the stored requests, and expects exactly one hub log equal to that
 * body and an empty store.
 */
package com.dradalor.messagedispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solbevex.rest.RESTRequest;

import local.servers.Servers;

/**
 * A log the hub can't take is stored by MessageDispatcher in messagedispatcher.db; replayed later,
 * the hub receives the same body and the row goes.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDispatcherStoreAndForwardTest {

	@Before
	public void hubDown() throws Exception {
		Servers.start();
		Servers.reset();
		// While down, the hub records no log, so the test expects the send to leave one stored
		// row.
		Servers.hub().setDown(true);
	}

	@After
	public void resetServers() {
		Servers.reset();
	}

	@Test
	public void storedLoginLogIsReplayedWithTheSameBody() {
		Context context = RuntimeEnvironment.getApplication();
		// md5("babelten#" + timestamp) begins with a zero: the checksum keeps it, as the hub's md5 does
		long timestamp = 1700000000124L;
		MessageDispatcher.sendWiFiLoginLog(context, "Roam-GenericWISPR", "02:00:00:00:00:00", "aa:bb:cc:dd:ee:01",
				"GenericWISPR", "2.0", "BabelTen", "LOGIN", timestamp, 44.8012, 10.3279, 0.0);

		MessageDispatcherStorageDataSource store = new MessageDispatcherStorageDataSource(context);
		store.open();
		List<GenericStoredRESTRequest> rows = store.getAllStoredMessageDescriptors();
		// The store is closed here and opened again after the replay, only to count what is left.
		store.close();
		assertEquals(1, rows.size());
		RESTRequest stored = rows.get(0).getRequest();
		assertEquals("POST", stored.getMethod());
		assertEquals("https://hub.example/babelten/v1/api/babelten.php", stored.getBase_url());
		assertTrue(stored.isCertificateVerificationActive());
		JsonObject body = JsonParser.parseString(stored.getPOSTBody()).getAsJsonObject();
		// The body's header keeps the timestamp that was passed in, so the replayed log can be
		// matched to this send.
		assertEquals(timestamp, body.getAsJsonObject("header").get("timestamp").getAsLong());
		assertTrue(stored.getPOSTBody().contains("\"Roam-GenericWISPR\""));
		assertTrue(Servers.hub().getLogs().isEmpty());

		Servers.hub().setDown(false);
		MessageDispatcher.recoverStroredRESTRequests(context);

		assertEquals(1, Servers.hub().getLogs().size());
		// Gson compares JsonObjects by their members, not by their text, so a body sent with
		// different spacing or key order still counts as the same.
		assertEquals(body, Servers.hub().getLogs().get(0));
		store.open();
		// Zero rows means the replay removed the row it delivered. If the row were kept, it would
		// be sent again on the next recovery.
		assertEquals(0, store.getStoredRequestCount());
		store.close();
	}
}
