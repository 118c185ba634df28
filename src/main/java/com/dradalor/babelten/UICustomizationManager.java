/*
 * Maps each user-visible notification and location-update text, and the notification icon, to a
 * fixed resource id from R. Callers turn those ids into strings through Context resources, as
 * UpdateHotSpotLocations does for its dialog and toasts. Both Intent getters return null, so any
 * caller receives no Intent from them.
 */
package com.dradalor.babelten;

import android.content.Context;
import android.content.Intent;

public class UICustomizationManager {
	
	public int getNotificationNewLocationListText() {
		return R.string.default_notif_bg_new_location_list;
	};
	
	
	public int getNotificationBgRunningTitleText() {
		return R.string.default_notif_bg_running_title;
	};
	
	public int getNotificationBgRunningContentText() {
		return R.string.default_notif_bg_running_content;
	};
	
	public int getNotificationBgRunningTickerText() {
		return R.string.default_notif_bg_running_ticker;
	};
	
	public int getDownloadingLocationListText() {
		return R.string.default_downloading_locations_dialog;
	};
	
	public int getErrorLoadingLocationListText() {
		return R.string.default_error_loading_locations;
	};
	
	public int getErrorDownloadingLocationListText() {
		return R.string.default_error_downloading_locations;
	};
	
	public int getErrorUpdatingLocationListText() {
		return R.string.default_error_updating_locations;
	};
	
	public int getLoadingLocationListText() {
		return R.string.default_loading_locations_dialog;
	};
	
	/**
	 * Returns the id of update_partner_dialog, the message shown when the roaming partner phase
	 * starts.
	 */
	public int getLoadingPartnerLocationListText() {
		return R.string.update_partner_dialog;
	};
	
	public int getNotificationIcon() {
		return R.drawable.notification_icon;
	};
	
	public Intent getRunningServiceIntent(Context c) {
		return null;
	};
	
	public Intent getLocationListNotificationUpdateIntent(Context c) {
		return null;
	};
}
