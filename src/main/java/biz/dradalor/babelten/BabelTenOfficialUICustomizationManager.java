/*
 * Supplies the app-specific pieces the shared UICustomizationManager base asks for: intents that
 * open MainActivity and string resource ids for the loading dialogs. The location-update intent
 * differs from the running-service one only by a boolean "locationUpdate" extra set to true, which
 * the receiving activity can check.
 */
package biz.dradalor.babelten;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dradalor.babelten.UICustomizationManager;

public class BabelTenOfficialUICustomizationManager extends UICustomizationManager {

	@Override
	public Intent getRunningServiceIntent(Context context) {
		return new Intent(context, MainActivity.class);
	}

	@Override
	public Intent getLocationListNotificationUpdateIntent(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		// Set Notification Update Flag
		Bundle intentBundle = new Bundle();
		intentBundle.putBoolean("locationUpdate", true);
		intent.putExtras(intentBundle);
		return intent;
	}

	@Override
	public int getLoadingLocationListText() {
		return R.string.loading_locations_dialog;
	}

	@Override
	public int getLoadingPartnerLocationListText() {
		return R.string.update_partner_dialog;
	}
}
