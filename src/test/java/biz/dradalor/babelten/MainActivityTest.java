/*
 * Drives MainActivity through Robolectric as a user would. It covers the first-run import of the
 * bundled locations and roaming networks, the SIM and operator checks, the disclaimer, and the
 * running MainService with its indicators, commands and shutdown. Each test starts and ends with
 * Host.stop, so no static MainService state passes from one test to the next.
 * Host.runFor(Duration.ZERO) follows each launch, tap or broadcast before its effects are
 * asserted, and every Host.runUntil result is asserted true. startEngineOnHotspot stores the
 * started MainService in the service field, which later reflection and state checks read.
 */
package biz.dradalor.babelten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.dradalor.babelten.BabelTenOptions;
import com.dradalor.babelten.InitHotSpotLocations;
import com.dradalor.babelten.MainService;
import com.dradalor.babelten.storage.DradalorLocationDataSource;
import com.dradalor.babelten.storage.DradalorLocationDescriptor;
import com.dradalor.babelten.storage.DradalorLocationOpenHelper;
import com.dradalor.babelten.storage.RoamingNetworksDataSource;
import com.dradalor.babelten.storage.RoamingPartnerSSIDDescriptor;

import local.host.Host;
import local.host.MainScreen;
import local.host.Phone;
import local.servers.Portals;
import local.servers.Servers;

/**
 * The main screen's jobs, run as the app joins them: MainActivity launched on the phone stand-in, the
 * user's taps, MainService and its bound services started by the host, the local servers behind the radio.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private TelephonyManager tm;
	/**
	 * Set only by startEngineOnHotspot; it stays null in tests that never call it, and only those
	 * that do touch it.
	 */
	private MainService service;

	@Before
	public void phone() {
		// Stopping first clears whatever an earlier test left running, so Phone.setUp works on a
		// fresh start.
		Host.stop();
		Phone.setUp(app);
		// Tests shape the SIM state, operator name, data switch and service state through
		// shadowOf(tm) before launching.
		tm = app.getSystemService(TelephonyManager.class);
	}

	@After
	public void endProcess() {
		Host.stop();
	}

	@Test
	public void firstRunImportsTheBundledDataThenAsksForTheDisclaimer() {
		launch();
		awaitImport();

		// The first dialog shown is the import's progress dialog, and it must already be dismissed
		// once the result broadcast exists.
		Dialog progress = ShadowDialog.getShownDialogs().get(0);
		assertTrue(progress instanceof ProgressDialog);
		assertFalse(progress.isShowing());
		// 200 marks a successful import; the default of 0 makes a broadcast without the extra fail
		// too.
		assertEquals(200, lastBroadcast(InitHotSpotLocations.BABEL_TEN_INIT_LOCATIONS_ACTION).getIntExtra("resultCode", 0));
		DradalorLocationDataSource locations = new DradalorLocationDataSource(app);
		locations.open();
		// The bundled data holds eight locations; one of them is a hotel, whose name and
		// coordinates are stored as strings.
		assertEquals(8, locations.getLocationsCount());
		List<DradalorLocationDescriptor> hotels = locations.getDradalorLocationDescriptorsByType("Hotel");
		List<DradalorLocationDescriptor> ports = locations.getDradalorLocationDescriptorsByType("Port");
		locations.close();
		assertEquals(1, hotels.size());
		assertEquals("Dradalor-Hotel-Centrale", hotels.get(0).getSsid());
		assertEquals("44.8012", hotels.get(0).getLat());
		assertEquals("10.3279", hotels.get(0).getLon());
		assertEquals("Dradalor-Port-Fiume", ports.get(0).getSsid());
		// "BabelTen" + "-" + versionName "2.0" selects b10_base_roaming.
		RoamingNetworksDataSource roaming = new RoamingNetworksDataSource(app);
		roaming.open();
		// Four roaming entries come from the selected raw file; each is looked up by its SSID.
		assertEquals(4, roaming.getRoamingNetworksCount());
		RoamingPartnerSSIDDescriptor dradalor = roaming.getRoamingNetworkDescriptorBySSID("Roam-DradalorWISPR");
		RoamingPartnerSSIDDescriptor lepida = roaming.getRoamingNetworkDescriptorBySSID("Roam-LepidaWISPR");
		RoamingPartnerSSIDDescriptor generic = roaming.getRoamingNetworkDescriptorBySSID("Roam-GenericWISPR");
		roaming.close();
		assertEquals("DradalorWISPR", dradalor.getLoginType());
		assertEquals("partner", dradalor.getRealm());
		assertEquals(44.8001, dradalor.getLat(), 1e-9);
		assertEquals("LepidaWISPR", lepida.getLoginType());
		// This entry's realm is the empty string, not null.
		assertEquals("", lepida.getRealm());
		assertEquals("GenericWISPR", generic.getLoginType());
		assertEquals("partner", generic.getRealm());
		// The disclaimer follows a successful import, but nothing is started until it is accepted.
		assertNotNull(disclaimer());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void anImportThatCannotWriteTheLocationTableShowsTheErrorAndStartsNothing() {
		// another connection holds the write lock of the (empty) location database during the import
		new DradalorLocationOpenHelper(app).getWritableDatabase().close();
		// A second connection opens the same database file, so the import runs against another
		// writer.
		SQLiteDatabase other = SQLiteDatabase.openDatabase(app.getDatabasePath("location.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// A non-exclusive transaction takes the write lock at once, and it is held until
		// endTransaction.
		other.beginTransactionNonExclusive();
		other.execSQL("DELETE FROM location");
		// The finally block releases the lock and the connection even if the wait fails, so the
		// lock never outlives the test.
		try {
			launch();
			awaitImport();
		} finally {
			other.endTransaction();
			other.close();
		}
		// One more run lets the toast that follows the failed result appear.
		Host.runFor(Duration.ZERO);

		// 400 is the failure code the import broadcasts when the write fails.
		assertEquals(400, lastBroadcast(InitHotSpotLocations.BABEL_TEN_INIT_LOCATIONS_ACTION).getIntExtra("resultCode", 0));
		assertEquals(app.getString(R.string.error_loading_locations), ShadowToast.getTextOfLatestToast());
		assertNull(disclaimer());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void theGatesStopTheStartWithoutSimOrWithAnotherOperator() {
		// first launch, no SIM: the check runs when the import reports 200
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		launch();
		awaitImport();
		assertTrue(dialogShownWith(app.getString(R.string.tel_not_detected)));
		assertNull(disclaimer());

		// later launch, a SIM of another operator: the check runs in onCreate
		ShadowDialog.reset();
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimOperatorName("TIM");
		launch();
		Host.runFor(Duration.ZERO);
		// The message is sim_operator_error followed by a space and the allowed operator's name,
		// which differs from the SIM's name set above.
		assertEquals(app.getString(R.string.sim_operator_error) + " Fastweb", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(dialogShownWith(app.getString(R.string.tel_not_detected)));
		assertNull(disclaimer());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void theDisclaimerDeclinedClosesTheAppAcceptedStartsTheEngineAndIsRemembered() {
		MainActivity first = launch();
		awaitImport();
		// Declining finishes the first activity without starting the service.
		tap(disclaimer(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(first.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());

		// The import already ran on the first launch, so one run is enough for the disclaimer to
		// show.
		launch();
		Host.runFor(Duration.ZERO);
		tap(disclaimer(), DialogInterface.BUTTON_POSITIVE);
		// The acceptance is read from the preferences file named by a null name, key accepted.
		assertTrue(app.getSharedPreferences((String) null, 0).getBoolean("accepted", false));
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(MainService.class.getName(), start.getComponent().getClassName());
		// Each of these five extras must be present and true in the start intent; a missing one
		// reads as false and fails.
		for (String flag : new String[] { "is_bandwidth_estimation_active", "is_remote_logging_active", "isImsiAuthActive",
				"is_biz_check_active", "isRemoteNetworkSelectionActive" })
			assertTrue(flag, start.getBooleanExtra(flag, false));
		assertTrue(MainService.getUiCustomizationManager() instanceof BabelTenOfficialUICustomizationManager);

		// The third launch, with the acceptance stored, shows no disclaimer and starts MainService
		// at once.
		ShadowDialog.reset();
		launch();
		Host.runFor(Duration.ZERO);
		assertNull(disclaimer());
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void theIndicatorsShowAnImagePerEngineState() throws IOException {
		MainActivity activity = startEngineOnHotspot();
		ImageView wifi = activity.findViewById(R.id.wifiNetStatus);
		ImageView mobile = activity.findViewById(R.id.umtsNetStatus);
		// After the hotspot login, both indicators start green.
		assertEquals(R.drawable.green_wifi, image(wifi));
		assertEquals(R.drawable.green_mobile, image(mobile));
		// the engine busy, as while its own login runs: an evaluation that falls in the loop starts no login
		// or logout over the states set here
		ReflectionHelpers.setField(service, "wifiBusy", true);

		// For example, Wi-Fi CON maps to orange while cellular CON stays red; only ACT turns
		// cellular green, and Wi-Fi DISABLED maps to gray.
		Object[][] states = { // Wi-Fi state, its image, cellular state, its image
				{ "DIS", R.drawable.red_wifi, "DIS", R.drawable.red_mobile },
				{ "CON", R.drawable.orange_wifi, "CON", R.drawable.red_mobile },
				{ "CING", R.drawable.orange_wifi, "CING", R.drawable.red_mobile },
				{ "AING", R.drawable.orange_wifi, "AING", R.drawable.red_mobile },
				{ "DING", R.drawable.orange_wifi, "DING", R.drawable.red_mobile },
				{ "ACT", R.drawable.green_wifi, "ACT", R.drawable.green_mobile },
				{ "DISABLED", R.drawable.gray_wifi, "DIS", R.drawable.red_mobile } };
		for (Object[] state : states) {
			// The states are static fields written directly, and the NEW_STATE broadcast makes the
			// screen redraw from them.
			ReflectionHelpers.setStaticField(MainService.class, "wifiStatus", state[0]);
			ReflectionHelpers.setStaticField(MainService.class, "umtsStatus", state[2]);
			app.sendBroadcast(new Intent(MainService.NEW_STATE));
			Host.runFor(Duration.ZERO);
			// The assert message names the state under test, so a failing row is easy to find.
			assertEquals("Wi-Fi " + state[0], state[1], image(wifi));
			assertEquals("cellular " + state[2], state[3], image(mobile));
		}
		// After the DISABLED row, the Wi-Fi choice can no longer be clicked.
		assertFalse(activity.findViewById(R.id.radioButtonWiFi).isClickable());
		// An empty cellular profile grays the mobile image, even though the last cellular state,
		// DIS, alone gives red.
		ReflectionHelpers.setStaticField(MainService.class, "selected3gProfile", "");
		app.sendBroadcast(new Intent(MainService.NEW_STATE));
		Host.runFor(Duration.ZERO);
		assertEquals(R.drawable.gray_mobile, image(mobile));
	}

	@Test
	public void theButtonsAndTheCheckboxCommandTheRunningEngine() throws IOException {
		MainActivity activity = startEngineOnHotspot();
		CheckBox auto = activity.findViewById(R.id.mainCheckBox1);
		RadioGroup choice = activity.findViewById(R.id.radioGroupService);

		// mobile preferred: the engine logs out of the hotspot
		activity.findViewById(R.id.radioButtonCellular).performClick();
		// Choosing cellular sends UMTS_PREFERRED and clears the automatic check box.
		assertEquals(MainService.UMTS_PREFERRED, lastBroadcast(MainService.MAIN_SERVICE_COMMAND_ACTION).getStringExtra("command"));
		assertFalse(auto.isChecked());
		// The wait lasts until the Wi-Fi state at index 1 is DISCONNECTED and the portal session
		// has ended.
		assertTrue(Host.runUntil(() -> MainService.getStatus()[1].equals(MainService.DISCONNECTED) && !Servers.portals().isLoggedIn(Portals.DRADALOR), Host.ENGINE_ROUND));
		assertEquals(R.drawable.red_wifi, image(activity.findViewById(R.id.wifiNetStatus)));

		activity.findViewById(R.id.radioButtonWiFi).performClick();
		assertEquals(MainService.WIFI_PREFERRED, lastBroadcast(MainService.MAIN_SERVICE_COMMAND_ACTION).getStringExtra("command"));
		Host.runFor(Duration.ZERO);
		assertTrue(service.isWifiPreferred());
		assertFalse(service.isAutoSelection());

		auto.performClick();
		assertEquals(MainService.AUTO_SELECTION_TRUE, lastBroadcast(MainService.MAIN_SERVICE_COMMAND_ACTION).getStringExtra("command"));
		Host.runFor(Duration.ZERO);
		assertTrue(service.isAutoSelection());
		assertFalse(service.isWifiPreferred());
		// -1 means no radio button is checked once automatic selection is on.
		assertEquals(-1, choice.getCheckedRadioButtonId());

		auto.performClick();
		assertEquals(MainService.AUTO_SELECTION_FALSE, lastBroadcast(MainService.MAIN_SERVICE_COMMAND_ACTION).getStringExtra("command"));
		Host.runFor(Duration.ZERO);
		assertFalse(service.isAutoSelection());

		// a command without its extra is ignored
		app.sendBroadcast(new Intent(MainService.MAIN_SERVICE_COMMAND_ACTION), MainService.MAIN_SERVICE_COMMAND_PERMISSION);
		Host.runFor(Duration.ZERO);
		assertFalse(service.isAutoSelection());
	}

	@Test
	public void theOptionsMenuOpensItsFourTargets() {
		MainActivity activity = launch();
		awaitImport();

		// Settings and Info each start an activity, while the other two items open dialogs.
		shadowOf(activity).clickMenuItem(R.id.menuSettings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menuInfo);
		assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		shadowOf(activity).clickMenuItem(R.id.menuWiFiNetworks);
		Dialog ssids = ShadowDialog.getLatestDialog();
		assertTrue(ssids.isShowing());
		ListView list = ssids.findViewById(R.id.ssidList);
		assertEquals(1, list.getAdapter().getCount()); // the configured network, Home
		ssids.dismiss();

		shadowOf(activity).clickMenuItem(R.id.menuUpdateLocations);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(question.isShowing());
		assertEquals(app.getString(R.string.update_locations_question), shadowOf(question).getMessage().toString());
	}

	@Test
	public void backAsksYesSendsTheAppBackNoStopsTheEngineThenCloses() throws IOException {
		MainActivity activity = startEngineOnHotspot();

		activity.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.closeDialog_title), shadowOf(ask).getMessage().toString());
		// Yes moves the task to the back and leaves the activity running.
		tap(ask, DialogInterface.BUTTON_POSITIVE);
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		// No shows a progress dialog while the service stops, and the activity finishes only after
		// the stop completes.
		tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		Dialog stopping = ShadowDialog.getLatestDialog();
		assertTrue(stopping instanceof ProgressDialog && stopping.isShowing());
		assertFalse(activity.isFinishing());
		// After the finish, the service is not running, the dialog is gone, the portal session is
		// closed and the stop broadcast has been sent.
		assertTrue(Host.runUntil(activity::isFinishing, Host.ENGINE_ROUND));
		assertFalse(MainService.isRunning());
		assertFalse(stopping.isShowing());
		assertFalse(Servers.portals().isLoggedIn(Portals.DRADALOR));
		assertNotNull(lastBroadcast(MainService.BABELTEN_SERVICE_STOPPED));
	}

	@Test
	public void losingMobileDataLeavesWifiAloneAndMarksCellularDown() throws IOException {
		MainActivity activity = startEngineOnHotspot();

		// the user turns mobile data off; the phone reports its service state again
		shadowOf(tm).setDataEnabled(false);
		// A new service state report, delivered after data is switched off, is what makes the
		// service re-read the cellular side.
		ServiceState state = new ServiceState();
		state.setOperatorName(Phone.OPERATOR, Phone.OPERATOR, "22201");
		shadowOf(tm).setServiceState(state);
		Host.runFor(Duration.ZERO);

		// Wi-Fi at index 1 stays ACTIVE, index 2 is emptied and the cellular state at index 3
		// becomes DISCONNECTED, so the mobile image turns gray rather than red.
		String[] status = MainService.getStatus();
		assertEquals(MainService.ACTIVE, status[1]);
		assertEquals("", status[2]);
		assertEquals(MainService.DISCONNECTED, status[3]);
		assertEquals(R.drawable.green_wifi, image(activity.findViewById(R.id.wifiNetStatus)));
		assertEquals(R.drawable.gray_mobile, image(activity.findViewById(R.id.umtsNetStatus)));
	}

	/** Launches the app, accepts the disclaimer, lets the host start the engine and waits for its hotspot login. */
	private MainActivity startEngineOnHotspot() throws IOException {
		// The servers are started, then reset, so the portal holds no session from earlier tests.
		Servers.start();
		Servers.reset();
		MainActivity activity = MainScreen.open().get();
		service = Host.startMainService(app);
		// Waits until Wi-Fi is ACTIVE and the portal reports a login, within one engine round.
		assertTrue(Host.runUntil(() -> MainService.getStatus()[1].equals(MainService.ACTIVE) && Servers.portals().isLoggedIn(Portals.DRADALOR), Host.ENGINE_ROUND));
		// A further run lets the screen take up the last status before it is returned.
		Host.runFor(Duration.ZERO);
		return activity;
	}

	/**
	 * The run after the click lets the work posted by the dialog's handler complete before callers
	 * assert.
	 */
	private static void tap(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		Host.runFor(Duration.ZERO);
	}

	private MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void awaitImport() {
		await(() -> lastBroadcast(InitHotSpotLocations.BABEL_TEN_INIT_LOCATIONS_ACTION) != null);
	}

	private static void await(BooleanSupplier done) {
		assertTrue(Host.runUntil(done));
	}

	/**
	 * Scans every broadcast sent so far and keeps the last one with the action; the result is null
	 * if there is none.
	 */
	private Intent lastBroadcast(String action) {
		Intent last = null;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()))
				last = i;
		return last;
	}

	private AlertDialog disclaimer() {
		return MainScreen.disclaimer(app);
	}

	/**
	 * String.valueOf turns a null message into "null", so a dialog without a message never
	 * matches.
	 */
	private static boolean dialogShownWith(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return true;
		return false;
	}

	/**
	 * Returns the resource id the drawable was created from, so it can be compared with R.drawable
	 * ids.
	 */
	private static int image(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}
}
