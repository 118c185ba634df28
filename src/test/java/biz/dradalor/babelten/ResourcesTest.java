/*
 * Checks that every resource the code references is present under the ids the checked-in R classes
 * hold. The first test looks up each name from USED by reflection, requires its id to resolve back
 * to the same type and name, and then loads its content by type. The second test inflates each
 * layout, checks the view class at every id the code looks up, and checks a few view properties
 * the code depends on. The third test matches the menu titles, the app name joined with the
 * version name, and the info page asset.
 */
package biz.dradalor.babelten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.markupartist.android.widget.ActionBar;

/**
 * Every resource the code uses resolves at the id the checked-in R classes give it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/** Resources the code references, by type; their ids are read from the checked-in R classes. */
	private static final String[][] USED = {
		{ "drawable", "babelten_logo map_icon_3 info settings home list_icon user_icon wifi_pic_new mobile_pic_new"
			+ " gray_wifi red_wifi orange_wifi green_wifi gray_mobile red_mobile green_mobile icon_notification"
			+ " notification_icon user_location_marker minihotspot dradalor_default dradalor_all dradalor_camping"
			+ " dradalor_convention dradalor_hotel dradalor_library dradalor_port dradalor_service_station"
			+ " dradalor_shopping dradalor_urban dradalor_airport ic_launcher" },
		{ "string", "app_name app_name_bb10 is_imsi_control_active is_sim_provider_control_active allowed_providers"
			+ " is_bandwidth_estimation_active is_remote_logging_active is_biz_check_active info_page menu_settings"
			+ " menu_wifi_network menu_location_update menu_info all_locations location_culture_institution"
			+ " location_public_areas location_hotel_resort_campings location_port_airport map_title location_list_title"
			+ " loc_detail_title loading_locations_dialog loading_map_pois init_locations_dialog init_partner_dialog"
			+ " update_partner_dialog update_locations_question yes_string no_string closeDialog_title disclaimer_title"
			+ " disclaimer disclaimer_accept disclaimer_decline sim_operator_error tel_not_detected error_loading_locations"
			+ " notif_bg_new_location_list default_notif_bg_new_location_list default_notif_bg_running_title"
			+ " default_notif_bg_running_content default_notif_bg_running_ticker default_downloading_locations_dialog"
			+ " default_error_downloading_locations default_error_loading_locations default_error_updating_locations"
			+ " default_loading_locations_dialog" },
		{ "raw", "allroaming b10_base_roaming conf newloc" },
		{ "layout", "main_bb10 settings info location_list location_list_item locations_map map_filter_dialog"
			+ " map_filter_list_item location_info ssid_dialog ssid_list_item" },
		{ "menu", "application_menu" },
		{ "style", "myBackgroundStyle" },
	};

	private final Context context = RuntimeEnvironment.getApplication();
	private final Resources res = context.getResources();

	@Test
	public void everyUsedResourceLoadsAtItsCheckedInId() throws Exception {
		// Each group is a type, such as "drawable", followed by a space-separated list of names.
		for (String[] group : USED) {
			for (String name : group[1].split(" ")) {
				// A name may sit in either R class or in both; each class that has it is checked,
				// and a name found in neither is not checked at all.
				for (String rClass : new String[] { "biz.dradalor.babelten.R$", "com.dradalor.babelten.R$" }) {
					Field field;
					try {
						// The '$' reaches the nested class for the type, for example R$drawable.
						field = Class.forName(rClass + group[0]).getField(name);
					} catch (ReflectiveOperationException notInThisR) {
						continue;
					}
					int id = field.getInt(null);
					// Compares "type/name" with what Resources reports for the id; for example,
					// red_wifi must give "drawable/red_wifi", and a failure is labelled with the
					// field's full name.
					assertEquals(rClass + group[0] + "." + name, group[0] + "/" + name,
							res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
					load(group[0], id);
				}
			}
		}
	}

	/**
	 * Only drawables, strings, raw files, layouts and styles get a content check; menu ids are
	 * checked only by name.
	 */
	private void load(String type, int id) throws Exception {
		if (type.equals("drawable")) {
			assertTrue(res.getDrawable(id, null).getIntrinsicWidth() > 0);
		} else if (type.equals("string")) {
			assertTrue(res.getString(id).length() > 0);
		} else if (type.equals("raw")) {
			try (InputStream in = res.openRawResource(id)) {
				// Raw files are read as ASCII JSON.
				JsonElement json = JsonParser.parseReader(new InputStreamReader(in, "US-ASCII"));
				// conf must be a JSON object, and every other raw file must be a non-empty array.
				assertTrue(id == R.raw.conf ? json.isJsonObject() : json.getAsJsonArray().size() > 0);
			}
		} else if (type.equals("layout")) {
			// Inflating throws if the layout cannot be built, which is the whole check for
			// layouts.
			LayoutInflater.from(context).inflate(id, null);
		} else if (type.equals("style")) {
			// The style must set windowIsFloating true; with a default of false, a missing
			// attribute also fails.
			TypedArray a = context.obtainStyledAttributes(id, new int[] { android.R.attr.windowIsFloating });
			assertTrue(a.getBoolean(0, false));
			a.recycle();
		}
	}

	@Test
	public void layoutsHoldTheViewsTheCodeLooksUp() {
		// Each row gives a layout id, then pairs of a view id and the class expected at that id.
		Object[][] layouts = {
			{ R.layout.main_bb10, R.id.actionbar, ActionBar.class, R.id.radioButtonWiFi, RadioButton.class,
				R.id.radioButtonCellular, RadioButton.class, R.id.wifiNetIcon, ImageView.class, R.id.umtsNetIcon,
				ImageView.class, R.id.mainCheckBox1, CheckBox.class, R.id.radioGroupService, RadioGroup.class,
				R.id.wifiNetShown, TextView.class, R.id.umtsNetShown, TextView.class, R.id.wifiNetStatus,
				ImageView.class, R.id.umtsNetStatus, ImageView.class },
			{ R.layout.settings, R.id.actionbar, ActionBar.class, R.id.versionNumber, TextView.class,
				R.id.settingsPasswordField, EditText.class, R.id.showPwdCheckbox, CheckBox.class, R.id.imsiTextView,
				TextView.class, R.id.settingsOkButton, Button.class, R.id.bizLocationInfoTextView, TextView.class },
			{ R.layout.info, R.id.actionbar, ActionBar.class, R.id.infowebview, WebView.class },
			{ R.layout.location_list, R.id.actionbar, ActionBar.class, android.R.id.list, ListView.class },
			{ R.layout.location_list_item, R.id.locationTypeImage, ImageView.class, R.id.locationTypeText,
				TextView.class },
			{ R.layout.locations_map, R.id.actionbar, ActionBar.class, R.id.mapview, MapView.class },
			{ R.layout.map_filter_dialog, R.id.mapFilterList, ListView.class, R.id.showFilteredMapButton,
				Button.class },
			{ R.layout.map_filter_list_item, R.id.mapFilterImageView, ImageView.class, R.id.mapFilterElementCheckBox,
				CheckBox.class },
			{ R.layout.location_info, R.id.actionbar, ActionBar.class, R.id.nameTextView, TextView.class,
				R.id.addressTextView, TextView.class, R.id.webSiteTextView, TextView.class, R.id.directionsButton,
				Button.class, R.id.mapview, MapView.class },
			{ R.layout.ssid_dialog, R.id.ssidList, ListView.class, R.id.saveSsidListButton, Button.class },
			{ R.layout.ssid_list_item, R.id.ssidElementCheckBox, CheckBox.class },
		};
		LayoutInflater inflater = LayoutInflater.from(context);
		for (Object[] layout : layouts) {
			View root = inflater.inflate((Integer) layout[0], null);
			for (int i = 1; i < layout.length; i += 2) {
				View view = root.findViewById((Integer) layout[i]);
				// isInstance is false for null, so a missing view fails, and the message names the
				// layout and the expected class.
				assertTrue(res.getResourceEntryName((Integer) layout[0]) + ": " + layout[i + 1],
						((Class<?>) layout[i + 1]).isInstance(view));
			}
		}

		View main = inflater.inflate(R.layout.main_bb10, null);
		RadioGroup group = main.findViewById(R.id.radioGroupService);
		// Both radio buttons must sit inside the group, so that checking one unchecks the other.
		assertTrue(group.findViewById(R.id.radioButtonWiFi) != null && group.findViewById(R.id.radioButtonCellular) != null);
		TextView version = inflater.inflate(R.layout.settings, null).findViewById(R.id.versionNumber);
		// The settings layout holds "Version" as its text before any code changes it.
		assertEquals("Version", version.getText().toString());
		// the check listeners cast getText() to String
		for (int[] item : new int[][] { { R.layout.ssid_list_item, R.id.ssidElementCheckBox },
				{ R.layout.map_filter_list_item, R.id.mapFilterElementCheckBox } }) {
			CheckBox box = inflater.inflate(item[0], null).findViewById(item[1]);
			box.setText("label");
			// After setText with a String, getText must return a String so that the listeners'
			// cast holds.
			assertTrue(box.getText() instanceof String);
		}
		// The map view in the map layout must be clickable.
		assertTrue(inflater.inflate(R.layout.locations_map, null).findViewById(R.id.mapview).isClickable());
	}

	@Test
	public void menuManifestAndAssetAgreeWithTheCode() throws Exception {
		// A PopupMenu provides an empty Menu to inflate into without an activity.
		Menu menu = new PopupMenu(context, new View(context)).getMenu();
		new MenuInflater(context).inflate(R.menu.application_menu, menu);
		// Each pair maps a menu item id to the string resource its title must match.
		int[][] items = { { R.id.menuSettings, R.string.menu_settings }, { R.id.menuWiFiNetworks, R.string.menu_wifi_network },
				{ R.id.menuUpdateLocations, R.string.menu_location_update }, { R.id.menuInfo, R.string.menu_info } };
		for (int[] item : items) {
			assertEquals(context.getString(item[1]), menu.findItem(item[0]).getTitle().toString());
		}

		String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		// This joined name, "BabelTen-2.0", is the key the first run uses to choose its roaming
		// file.
		assertEquals("BabelTen-2.0", context.getString(R.string.app_name_bb10) + "-" + versionName);
		// open throws if the page named by info_page is not under info_activity_html, and close
		// releases the stream.
		context.getAssets().open("info_activity_html/" + context.getString(R.string.info_page)).close();
	}
}
