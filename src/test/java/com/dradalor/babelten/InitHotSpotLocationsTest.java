package com.dradalor.babelten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dradalor.babelten.storage.DradalorLocationDataSource;
import com.dradalor.babelten.storage.DradalorLocationDescriptor;
import com.dradalor.babelten.storage.RoamingNetworksDataSource;
import com.dradalor.babelten.storage.RoamingPartnerSSIDDescriptor;

/**
 * The first run: InitHotSpotLocations, started from an activity as MainActivity starts it, fills
 * location.db and roaming.db from the bundled files and reports 200.
 */
@RunWith(RobolectricTestRunner.class)
public class InitHotSpotLocationsTest {

	@Test
	public void firstRunImportsBundledLocationsAndRoamingNetworks() throws Exception {
		// An activity: the task shows a ProgressDialog on it.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		InitHotSpotLocations task = new InitHotSpotLocations(activity);
		task.execute();
		task.get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Intent result = null;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (InitHotSpotLocations.BABEL_TEN_INIT_LOCATIONS_ACTION.equals(i.getAction()))
				result = i;
		assertNotNull(result);
		assertEquals(200, result.getIntExtra("resultCode", 0));

		DradalorLocationDataSource locations = new DradalorLocationDataSource(activity);
		locations.open();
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
		RoamingNetworksDataSource roaming = new RoamingNetworksDataSource(activity);
		roaming.open();
		assertEquals(4, roaming.getRoamingNetworksCount());
		RoamingPartnerSSIDDescriptor dradalor = roaming.getRoamingNetworkDescriptorBySSID("Roam-DradalorWISPR");
		RoamingPartnerSSIDDescriptor lepida = roaming.getRoamingNetworkDescriptorBySSID("Roam-LepidaWISPR");
		RoamingPartnerSSIDDescriptor generic = roaming.getRoamingNetworkDescriptorBySSID("Roam-GenericWISPR");
		roaming.close();
		assertEquals("DradalorWISPR", dradalor.getLoginType());
		assertEquals("partner", dradalor.getRealm());
		assertEquals(44.8001, dradalor.getLat(), 1e-9);
		assertEquals("LepidaWISPR", lepida.getLoginType());
		assertEquals("", lepida.getRealm());
		assertEquals("GenericWISPR", generic.getLoginType());
		assertEquals("partner", generic.getRealm());
	}
}
