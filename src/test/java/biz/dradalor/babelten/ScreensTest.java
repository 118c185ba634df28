package biz.dradalor.babelten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradalor.babelten.BabelTenOptions;
import com.dradalor.babelten.MainService;
import com.dradalor.babelten.PasswordEncryption;
import com.dradalor.babelten.VigenereCipher;
import com.dradalor.babelten.storage.DradalorLocationDataSource;
import com.dradalor.babelten.storage.DradalorLocationDescriptor;
import com.dradalor.babelten.storage.SSIDDescriptor;
import com.dradalor.babelten.storage.SSIDFriendManager;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.markupartist.android.widget.ActionBar;

import local.host.Host;
import local.host.MainScreen;
import local.host.Phone;
import local.servers.Servers;

/**
 * The screens the main screen leads to, each opened as the user opens it (options menu, action bar, a
 * tap on the map) on the phone stand-in, with the bundled data the first run imports.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** The code's fallback point without a fix (DradalorLocationMapViewActivity). */
	private static final GeoPoint FALLBACK = new GeoPoint(44802058, 10329380);
	/** Where the user is, east of the centre of town. */
	private static final GeoPoint USER = new GeoPoint(44804000, 10340000);

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void phoneAndServers() throws Exception {
		Host.stop(); // a new process: no static state left by an earlier test
		Phone.setUp(app);
		Servers.start();
		Servers.reset();
	}

	@After
	public void endProcess() {
		Host.stop();
	}

	@Test
	public void settingsShowTheVersionAndTheSimAccountOrDashesAndTheBizNoticeWhileTheEngineRuns() {
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setSubscriberId(null);
		MainActivity main = MainScreen.open().get();
		SettingsActivity settings = settings(main);
		assertEquals("Version - 2.0", text(settings, R.id.versionNumber));
		assertEquals("----", text(settings, R.id.imsiTextView));
		for (int id : new int[] { R.id.settingsPasswordField, R.id.showPwdCheckbox, R.id.settingsOkButton })
			assertEquals(View.INVISIBLE, settings.findViewById(id).getVisibility());
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.bizLocationInfoTextView).getVisibility());

		// the SIM's IMSI can be read now; the host starts the engine; the user comes back to the app
		shadowOf(tm).setSubscriberId(Phone.IMSI);
		Host.startMainService(app);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settings = settings(main);
		assertEquals("zr" + Phone.IMSI, text(settings, R.id.imsiTextView));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.bizLocationInfoTextView).getVisibility());

		((ActionBar) settings.findViewById(R.id.actionbar)).getChildAt(1).performClick();
		assertBackToMain(settings);
	}

	@Test
	public void settingsWithoutImsiAuthenticationStoreTheCodeAndTheRunningEngineTakesItUp() {
		MainActivity main = MainScreen.open().get();
		MainService engine = Host.startMainService(app);
		assertTrue(Host.runUntil(() -> MainService.ACTIVE.equals(MainService.getStatus()[1]), Host.ENGINE_ROUND));
		// the options as they are with the flag is_imsi_control_active "false" (the bundled one is "true")
		BabelTenOptions.initOptions(app, false, app.getString(R.string.allowed_providers), true);
		SettingsActivity settings = settings(main);
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.imsiTextView).getVisibility());
		for (int id : new int[] { R.id.settingsPasswordField, R.id.showPwdCheckbox, R.id.settingsOkButton })
			assertEquals(View.VISIBLE, settings.findViewById(id).getVisibility());
		EditText code = settings.findViewById(R.id.settingsPasswordField);
		assertEquals("", code.getText().toString());
		CheckBox show = settings.findViewById(R.id.showPwdCheckbox);
		show.performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, code.getInputType());
		show.performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, code.getInputType());

		// an empty code: stored as it is; the engine, on its hotspot, then holds Wi-Fi as unavailable
		save(settings, "");
		assertEquals("", app.getSharedPreferences(SettingsActivity.PREFERENCES_NAME, Context.MODE_PRIVATE).getString(SettingsActivity.PASSWORD_KEY, null));
		assertFalse((Boolean) ReflectionHelpers.getField(engine, "wifiAvailable"));

		// the account code the provider hands out for user "mrossi", password "s3cret"
		String accountCode = new VigenereCipher().combineUserPassw("mrossi", "s3cret");
		settings = settings(main);
		save(settings, accountCode);
		assertEquals(new PasswordEncryption().encrypt(accountCode),
				app.getSharedPreferences(SettingsActivity.PREFERENCES_NAME, Context.MODE_PRIVATE).getString(SettingsActivity.PASSWORD_KEY, null));
		assertEquals("mrossi", BabelTenOptions.wifiAccountName());
		assertTrue((Boolean) ReflectionHelpers.getField(engine, "wifiAvailable"));
		assertEquals(accountCode, ((EditText) settings(main).findViewById(R.id.settingsPasswordField)).getText().toString());
	}

	@Test
	public void friendNetworksListTheUsersOwnNetworksAndTheEngineJoinsATickedOne() throws Exception {
		WifiManager wm = app.getSystemService(WifiManager.class);
		// in range only the user's own network; configured besides it, a hotspot joined before
		shadowOf(wm).setScanResults(wm.getScanResults().stream().filter(sr -> sr.SSID.equals(Phone.HOME)).toList());
		WifiConfiguration hotspot = new WifiConfiguration();
		hotspot.SSID = "\"Dradalor-Hotel-Centrale\"";
		wm.addNetwork(hotspot);
		// and a network of the user's, out of range, whose name is beyond ASCII
		WifiConfiguration cafe = new WifiConfiguration();
		cafe.SSID = "\"Caffè Città\"";
		wm.addNetwork(cafe);
		MainActivity main = MainScreen.open().get();
		Host.startMainService(app);

		Dialog dialog = friendNetworks(main);
		assertEquals(2, networks(dialog).getCount());
		List<SSIDDescriptor> ticked = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			CheckBox box = networks(dialog).getChildAt(i).findViewById(R.id.ssidElementCheckBox);
			assertFalse(box.isChecked());
			box.performClick();
			ticked.add(new SSIDDescriptor(box.getText().toString(), SSIDDescriptor.OTHER_SSID));
		}
		assertEquals(Set.of(Phone.HOME, "Caffè Città"), Set.of(ticked.get(0).getSsid(), ticked.get(1).getSsid()));
		dialog.findViewById(R.id.saveSsidListButton).performClick();
		assertFalse(dialog.isShowing());
		List<SSIDDescriptor> saved = new SSIDFriendManager(app).readSSIDList();
		assertEquals(ticked, saved);
		assertEquals(saved, BabelTenOptions.getFriendSSIDList());
		ListView reopened = networks(friendNetworks(main));
		for (int i = 0; i < 2; i++)
			assertTrue(((CheckBox) reopened.getChildAt(i).findViewById(R.id.ssidElementCheckBox)).isChecked());

		// the phone's next scan: the engine joins the friend network
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// the engine takes it up at its next scan evaluation: on this broadcast, or on its timer (every 20 s)
		assertTrue(Host.runUntil(() -> Phone.HOME.equals(MainService.getStatus()[0]) && MainService.ACTIVE.equals(MainService.getStatus()[1]), Host.ENGINE_ROUND));
		assertEquals("\"" + Phone.HOME + "\"", wm.getConnectionInfo().getSSID());

		// the user removes the networks from the phone: no configured networks, an empty list
		for (WifiConfiguration configured : wm.getConfiguredNetworks())
			wm.removeNetwork(configured.networkId);
		assertEquals(0, networks(friendNetworks(main)).getCount());
	}

	@Test
	public void infoShowsTheBundledPage() throws Exception {
		MainActivity main = MainScreen.open().get();
		shadowOf(main).clickMenuItem(R.id.menuInfo);
		InfoActivity info = next(main, InfoActivity.class);
		WebView page = info.findViewById(R.id.infowebview);
		assertEquals("file:///android_asset/info_activity_html/info.html", shadowOf(page).getLastLoadedUrl());
		try (InputStream bundled = app.getAssets().open("info_activity_html/info.html")) {
			assertTrue(bundled.read() != -1);
		}
	}

	@Test
	public void theMapShowsTheLocationsInViewAroundTheFallbackThenTheUserFiltersThemAndOpensOnesDetails() {
		DradalorLocationMapViewActivity map = map(mainScreenWithoutAFix());
		MapView view = map.findViewById(R.id.mapview);
		assertEquals("Your location is temporally unavailable !", ShadowToast.getTextOfLatestToast());
		assertEquals(FALLBACK, view.getMapCenter());
		// the markers in view, about 0.9 km round the centre at zoom 15
		List<String> aroundFallback = List.of("Biblioteca Civica", "Centro Congressi", "Galleria Commerciale", "Hotel Centrale", "Piazza Centrale");
		assertEquals(aroundFallback, markers(view));
		action(map, 1); // centre on the user: nothing without a fix
		assertEquals(FALLBACK, view.getMapCenter());
		touch(view, new Point(5, 5)); // a touch redraws the markers in view
		assertEquals(aroundFallback, markers(view));

		fix(USER);
		action(map, 1);
		assertEquals(USER, view.getMapCenter());
		List<String> inView = List.of("Camping Parco Fluviale", "My Location", "Piazza Centrale", "Stazione di Servizio Est");
		assertEquals(inView, markers(view)); // the range measured round the user once the map is there
		touch(view, new Point(5, 5)); // the range again measured round the centre
		assertEquals(inView, markers(view));

		// the filter: hotels and campings ticked, public areas ticked and unticked again
		Dialog filter = filter(map);
		tick(filter, R.string.location_hotel_resort_campings);
		tick(filter, R.string.location_public_areas);
		tick(filter, R.string.location_public_areas);
		filter.findViewById(R.id.showFilteredMapButton).performClick();
		Host.runFor(Duration.ZERO);
		assertEquals(List.of("Camping Parco Fluviale", "My Location"), markers(view));
		filter = filter(map);
		tick(filter, R.string.all_locations);
		filter.findViewById(R.id.showFilteredMapButton).performClick();
		Host.runFor(Duration.ZERO);
		assertEquals(inView, markers(view));

		touch(view, view.getProjection().toPixels(new GeoPoint(44810100, 10340500), null));
		Intent details = shadowOf(map).getNextStartedActivity();
		assertEquals(DradalorLocationInfoActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("Camping Parco Fluviale", details.getStringExtra("name"));
	}

	@Test
	@Config(qualifiers = "w320dp-h240dp-land")
	public void onASmallScreenTheFilterKeepsACategoryTickedWhileItsRowScrollsOutAndBack() {
		MainActivity main = mainScreenWithoutAFix();
		fix(USER);
		DradalorLocationMapViewActivity map = map(main);
		MapView view = map.findViewById(R.id.mapview);

		// the rows don't all fit: hotels ticked, the list scrolled to its end and back, hotels
		// unticked again and public areas ticked instead
		Dialog filter = filter(map);
		tick(filter, R.string.location_hotel_resort_campings);
		ListView rows = filter.findViewById(R.id.mapFilterList);
		assertTrue(rows.getChildCount() < rows.getCount());
		rows.scrollListBy(rows.getHeight());
		rows.scrollListBy(-rows.getHeight());
		assertTrue(ticked(filter, R.string.location_hotel_resort_campings));
		tick(filter, R.string.location_hotel_resort_campings);
		tick(filter, R.string.location_public_areas);
		filter.findViewById(R.id.showFilteredMapButton).performClick();
		Host.runFor(Duration.ZERO);
		assertEquals(List.of("My Location", "Stazione di Servizio Est"), markers(view));
	}

	@Test
	public void detailsShowTheLocationAndGiveDirectionsFromTheUsersFixOnly() {
		DradalorLocationMapViewActivity map = map(mainScreenWithoutAFix());
		MapView view = map.findViewById(R.id.mapview);
		GeoPoint hotel = new GeoPoint(44801200, 10327900);

		touch(view, view.getProjection().toPixels(hotel, null));
		DradalorLocationInfoActivity details = next(map, DradalorLocationInfoActivity.class);
		assertEquals("Hotel Centrale", text(details, R.id.nameTextView));
		assertEquals("Via del Teatro 4", text(details, R.id.addressTextView));
		assertFalse(details.findViewById(R.id.directionsButton).isEnabled());
		MapView detailMap = details.findViewById(R.id.mapview);
		assertEquals(List.of("Hotel Centrale"), titles(detailMap));
		assertEquals(hotel, detailMap.getMapCenter());

		fix(USER);
		touch(view, view.getProjection().toPixels(hotel, null));
		details = next(map, DradalorLocationInfoActivity.class);
		assertEquals(List.of("My Location", "Hotel Centrale"), titles(details.findViewById(R.id.mapview)));
		details.findViewById(R.id.directionsButton).performClick();
		Intent directions = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		assertEquals(Uri.parse("http://maps.google.com/maps?saddr=44.804,10.34&daddr=44.8012,10.3279"), directions.getData());
	}

	@Test
	public void theLocationListShowsTheTypesWithTheirIconsAndOpensTheMapForOne() {
		MainScreen.open(); // the first run imports the locations
		// a location whose list entry has no type: the list leaves it out
		DradalorLocationDataSource locations = new DradalorLocationDataSource(app);
		locations.open();
		DradalorLocationDescriptor untyped = new DradalorLocationDescriptor();
		untyped.setName("Punto Senza Tipo");
		untyped.setSsid("Dradalor-Untyped");
		locations.createDradalorLocationDescriptor(untyped);
		locations.close();
		// nothing in the app adds the action that leads here (BackToLocationListAction): started on its own
		DradalorLocationListViewActivity list = Robolectric.buildActivity(DradalorLocationListViewActivity.class).setup().get();
		ListView rows = list.getListView();
		Map<String, Integer> icons = Map.of("All locations", R.drawable.dradalor_all, "Hotel", R.drawable.dradalor_hotel,
				"Library", R.drawable.dradalor_library, "Camping", R.drawable.dradalor_camping, "Shopping Center", R.drawable.dradalor_shopping,
				"Port", R.drawable.dradalor_port, "Convention Center", R.drawable.dradalor_convention, "Urban Areas", R.drawable.dradalor_urban,
				"Service Station", R.drawable.dradalor_service_station);
		assertEquals(icons.size(), rows.getChildCount());
		Set<String> shown = new TreeSet<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			String type = ((TextView) rows.getChildAt(i).findViewById(R.id.locationTypeText)).getText().toString();
			ImageView icon = rows.getChildAt(i).findViewById(R.id.locationTypeImage);
			assertEquals(type, (int) icons.get(type), shadowOf(icon.getDrawable()).getCreatedFromResId());
			shown.add(type);
		}
		assertEquals(icons.keySet(), shown);
		assertEquals("All locations", ((TextView) rows.getChildAt(0).findViewById(R.id.locationTypeText)).getText().toString());

		shadowOf(rows).performItemClick(2);
		Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals(DradalorLocationMapViewActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(((TextView) rows.getChildAt(2).findViewById(R.id.locationTypeText)).getText().toString(), map.getStringExtra("type"));
	}

	/** The main screen with the engine running on a phone that has no location fix yet. */
	private MainActivity mainScreenWithoutAFix() {
		LocationManager lm = app.getSystemService(LocationManager.class);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		MainActivity main = MainScreen.open().get();
		Host.startMainService(app);
		return main;
	}

	/** The phone's GPS reports a fix at the point. */
	private void fix(GeoPoint at) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(at.getLatitudeE6() / 1E6);
		fix.setLongitude(at.getLongitudeE6() / 1E6);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		Host.runFor(Duration.ZERO);
	}

	private SettingsActivity settings(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.menuSettings);
		return next(main, SettingsActivity.class);
	}

	private void save(SettingsActivity settings, String code) {
		((EditText) settings.findViewById(R.id.settingsPasswordField)).setText(code);
		int sent = shadowOf(app).getBroadcastIntents().size();
		settings.findViewById(R.id.settingsOkButton).performClick();
		Host.runFor(Duration.ZERO);
		assertEquals("biz.dradalor.babelten.NEW_WIFI_CREDENTIALS", shadowOf(app).getBroadcastIntents().get(sent).getAction());
		assertBackToMain(settings);
	}

	private static void assertBackToMain(Activity from) {
		Intent back = shadowOf(from).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	private static Dialog friendNetworks(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.menuWiFiNetworks);
		Host.runFor(Duration.ZERO);
		return ShadowDialog.getLatestDialog();
	}

	private static ListView networks(Dialog dialog) {
		return dialog.findViewById(R.id.ssidList);
	}

	private DradalorLocationMapViewActivity map(MainActivity main) {
		action(main, 0);
		DradalorLocationMapViewActivity map = next(main, DradalorLocationMapViewActivity.class);
		await(() -> markers(map.findViewById(R.id.mapview)).size() > 0);
		return map;
	}

	private static Dialog filter(DradalorLocationMapViewActivity map) {
		action(map, 0);
		return ShadowDialog.getLatestDialog();
	}

	/** A tap on the filter row with the label. */
	private void tick(Dialog filter, int label) {
		filterBox(filter, label).performClick();
	}

	/** Whether the filter row with the label shows ticked. */
	private boolean ticked(Dialog filter, int label) {
		return filterBox(filter, label).isChecked();
	}

	/** The check box of the filter row with the label, among the rows on screen. */
	private CheckBox filterBox(Dialog filter, int label) {
		ListView rows = filter.findViewById(R.id.mapFilterList);
		for (int i = 0; i < rows.getChildCount(); i++) {
			CheckBox box = rows.getChildAt(i).findViewById(R.id.mapFilterElementCheckBox);
			if (box.getText().toString().equals(app.getString(label)))
				return box;
		}
		throw new AssertionError("no filter row " + app.getString(label) + " on screen");
	}

	private static void action(Activity activity, int index) {
		ActionBar bar = activity.findViewById(R.id.actionbar);
		((ViewGroup) bar.getChildAt(4)).getChildAt(index).performClick();
		Host.runFor(Duration.ZERO);
	}

	/** A finger put down and lifted at the point of the map. */
	private static void touch(MapView view, Point at) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, at.x, at.y, 0));
		Host.runFor(Duration.ZERO);
	}

	private static List<String> titles(MapView view) {
		List<String> titles = new ArrayList<>();
		for (Overlay overlay : view.getOverlays())
			if (overlay instanceof DradalorLocationItemizedOverlay)
				titles.add(((DradalorLocationItemizedOverlay) overlay).getItem(0).getTitle());
		return titles;
	}

	/** The titles of the map's markers, in alphabetical order. */
	private static List<String> markers(MapView view) {
		return titles(view).stream().sorted().toList();
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void await(BooleanSupplier done) {
		assertTrue(Host.runUntil(done));
	}
}
