/*
 * Drives the main activity under Robolectric against a local hub whose answers each test reshapes:
 * the hub can be taken down, given a new list date or given a new configuration version. The tests
 * then check the notification with id 2222, toasts and dialogs, the location and roaming stores,
 * and the stored configuration. Before each test the host is stopped, the phone is set up again
 * and the servers are started and reset, and after each test the host is stopped again. Waiting is
 * done by running the host until a condition holds or a given log line appears, and assertTrue
 * fails the test if runUntil reports false.
 */
package biz.dradalor.babelten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.dradalor.babelten.BabelTenOptions;
import com.dradalor.babelten.storage.BabelTenConfigurationDescriptor;
import com.dradalor.babelten.storage.BabelTenConfigurationManager;
import com.dradalor.babelten.storage.DradalorLocationDataSource;
import com.dradalor.babelten.storage.DradalorLocationDescriptor;
import com.dradalor.babelten.storage.RoamingNetworksDataSource;

import local.host.Host;
import local.host.MainScreen;
import local.host.Phone;
import local.servers.Servers;

/**
 * The jobs that need only the hub, from the app's start against the local hub: the location update
 * (menu, question, UpdateHotSpotLocations), the "new location list" notification and the remote
 * configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class HubUpdatesTest {

	/**
	 * The Robolectric application is shared by every helper for strings, system services and the
	 * data sources.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void phoneAndHub() throws IOException {
		// The host is stopped before the phone is set up and the servers are reset, so each test
		// starts from a stopped host.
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
	public void theUpdateFromTheMenuPutsTheHubsListsInPlaceThenTheSameListDatePostsNoNotification() throws IOException {
		ActivityController<MainActivity> main = MainScreen.open();
		// the bundled list has no update date (01/01/1970); the hub's last change is newer
		await(() -> notification() != null);

		// update returns the progress dialog, and the test waits until the dialog has closed
		// before it checks any result.
		ProgressDialog progress = update(main.get());
		await(() -> !progress.isShowing());
		assertEquals(app.getString(R.string.update_partner_dialog), shadowOf(progress).getMessage().toString());
		assertEquals(100, progress.getProgress());
		assertEquals(0, ShadowToast.shownToastCount());
		// After a successful update the notification that the first start posted is no longer
		// there.
		assertNull(notification());

		DradalorLocationDataSource locations = new DradalorLocationDataSource(app);
		locations.open();
		// The hub's list has 9 locations and renames the library entry. The unreachable-hub test
		// shows the bundled list with 8 locations and the old name "Biblioteca Civica".
		assertEquals(9, locations.getLocationsCount());
		assertTrue(locations.isDradalorLocation("Dradalor-Station-Ferrovia"));
		assertEquals("Biblioteca Civica Palatina", location(locations, "Dradalor-Library-Civica").getName());
		locations.close();
		// The hub has 5 roaming networks, against the 4 that stay when the update fails.
		assertEquals(5, roamingCount());
		assertTrue(roamingNetwork("Roam-GenericWISPR-Station"));
		// The update date is stored as dd/MM/yyyy, the same form as the bundled "01/01/1970".
		String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		assertEquals(today, BabelTenOptions.loadLocationListUpdateTime(app));
		BabelTenConfigurationDescriptor conf = storedConfiguration();
		// After the update the list version and the local list version are both 2. The
		// configuration test shows them apart, at 2 and 1, when only the configuration changes.
		assertEquals(2, conf.getLocationListVersionNumber());
		assertEquals(2, conf.getLocalLocationListVersionNumber());

		// the next start: the hub's list changed the day of the update, no newer than the stored list
		Servers.hub().setLocationListDate(today + " 08:15:00");
		// Clearing the log first makes awaitLog match only lines written by the start that
		// follows.
		ShadowLog.clear();
		Robolectric.buildActivity(MainActivity.class).setup();
		awaitLog("Location List ---> BABEL_TEN_LOCATION_UPDATE_DATE_DAY: " + today);
		// A short run of 300 ms lets the start-up work continue past the date log line, so a
		// notification posted late would still be caught by the check below.
		Host.runFor(Duration.ofMillis(300));
		assertNull(notification());
	}

	@Test
	public void anUnreachableHubLeavesTheStoredListsAndShowsTheErrorToast() {
		ActivityController<MainActivity> main = MainScreen.open();
		await(() -> notification() != null);
		// The hub goes down only after the first start has posted the notification. The failed
		// update then leaves that notification in place.
		Servers.hub().setDown(true);

		ProgressDialog progress = update(main.get());
		await(() -> !progress.isShowing());

		assertEquals(app.getString(R.string.default_error_downloading_locations), ShadowToast.getTextOfLatestToast());
		DradalorLocationDataSource locations = new DradalorLocationDataSource(app);
		locations.open();
		// The count of 8 and the old name are the bundled list, which the failed update leaves as
		// it was.
		assertEquals(8, locations.getLocationsCount());
		assertEquals("Biblioteca Civica", location(locations, "Dradalor-Library-Civica").getName());
		locations.close();
		assertEquals(4, roamingCount());
		assertEquals("01/01/1970", BabelTenOptions.loadLocationListUpdateTime(app));
		assertNotNull(notification());
	}

	@Test
	public void aNewerListOnTheHubPostsTheNotificationWhoseTapAsksTheUpdateQuestion() throws Exception {
		ActivityController<MainActivity> main = MainScreen.open();
		await(() -> notification() != null);
		Notification posted = notification();
		assertEquals(app.getString(R.string.notif_bg_new_location_list), shadowOf(posted).getContentTitle().toString());

		// the tap: the running main screen receives the notification's intent (single top) as a new intent
		posted.contentIntent.send();
		// Sending the PendingIntent records an activity start. The test checks its target class
		// and the single-top flag, then hands the intent to the running screen itself with
		// newIntent.
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
		main.newIntent(tap);

		// The new intent must bring up the update question dialog.
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(question.isShowing());
		assertEquals(app.getString(R.string.update_locations_question), shadowOf(question).getMessage().toString());
	}

	@Test
	public void aConfigurationWithAnotherVersionReplacesConfCfgKeepingTheLocalListVersionTheSameVersionChangesNothing() throws IOException {
		// the hub's configuration with the bundled one's version (1) but its own list version (2)
		Servers.hub().setConfigurationVersion(1);
		// Each setup of a newly built activity is a fresh start that asks the hub for its
		// configuration. This test does not go through MainScreen.open.
		Robolectric.buildActivity(MainActivity.class).setup();
		awaitLog("Babel Ten Configuration Version: 1");
		BabelTenConfigurationDescriptor conf = storedConfiguration();
		assertEquals(1, conf.getConfigurationVersionNumber());
		// With version 1, the same as the bundled configuration, the stored list versions stay at
		// 1 and 1 even though the hub offers list version 2.
		assertEquals(1, conf.getLocationListVersionNumber());
		assertEquals(1, conf.getLocalLocationListVersionNumber());

		Servers.hub().setConfigurationVersion(3);
		Robolectric.buildActivity(MainActivity.class).setup();
		awaitLog("Babel Ten Configuration Version: 3");
		conf = storedConfiguration();
		assertEquals(3, conf.getConfigurationVersionNumber());
		// Version 3 differs, so the hub's configuration is stored with its list version 2, while
		// the local list version stays at 1.
		assertEquals(2, conf.getLocationListVersionNumber());
		assertEquals(1, conf.getLocalLocationListVersionNumber());
		// The in-memory configuration in BabelTenOptions is replaced as well as the stored file.
		assertEquals(3, BabelTenOptions.babelTenConfiguration.getConfigurationVersionNumber());
	}

	/** Menu, the question, Yes: returns the update's progress dialog. */
	private static ProgressDialog update(MainActivity main) {
		// Opens the question through the menu item, and the assertion confirms it is the update
		// question before Yes is clicked.
		shadowOf(main).clickMenuItem(R.id.menuUpdateLocations);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.update_locations_question), shadowOf(question).getMessage().toString());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A zero-length run lets the work posted by the click execute, so the progress dialog
		// exists by the time it is fetched.
		Host.runFor(Duration.ZERO);
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	private Notification notification() {
		// Looks up the notification with id 2222, the one every test here checks, and returns null
		// when none is showing.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2222);
	}

	/**
	 * Searches all stored locations for an exact ssid match. It returns null when nothing matches,
	 * and the callers' getName would then throw.
	 */
	private static DradalorLocationDescriptor location(DradalorLocationDataSource locations, String ssid) {
		for (DradalorLocationDescriptor l : locations.getAllDradalorLocationDescriptors())
			if (ssid.equals(l.getSsid()))
				return l;
		return null;
	}

	/**
	 * Opens and closes its own data source, so each call reads the store as it is at that moment.
	 */
	private int roamingCount() {
		RoamingNetworksDataSource roaming = new RoamingNetworksDataSource(app);
		roaming.open();
		int count = roaming.getRoamingNetworksCount();
		roaming.close();
		return count;
	}

	private boolean roamingNetwork(String ssid) {
		RoamingNetworksDataSource roaming = new RoamingNetworksDataSource(app);
		roaming.open();
		boolean known = roaming.isRoamingLocation(ssid);
		roaming.close();
		return known;
	}

	/**
	 * Reads the configuration back from storage instead of memory, so the assertions check what
	 * was saved.
	 */
	private BabelTenConfigurationDescriptor storedConfiguration() throws IOException {
		BabelTenConfigurationManager stored = new BabelTenConfigurationManager(app);
		stored.readBabelTenConfiguration();
		return stored.getConfDescr();
	}

	/**
	 * The whole log message must equal the given text exactly; a substring does not match.
	 */
	private static void awaitLog(String message) {
		await(() -> ShadowLog.getLogs().stream().anyMatch(l -> message.equals(l.msg)));
	}

	private static void await(BooleanSupplier done) {
		assertTrue(Host.runUntil(done));
	}
}
