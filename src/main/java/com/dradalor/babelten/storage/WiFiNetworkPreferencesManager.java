package com.dradalor.babelten.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * WiFi Access Point Preference Manager
 * Description:
 * 	Used to manage WiFi networks preferences.
 * Role:
 * 	-> defines the structure of the shared preferences.
 */
public class WiFiNetworkPreferencesManager {
	/**
	 * Name of WiFi networks shared preferences.
	 */
	public static final String WIFINETWORKS_PREFERENCES = "com.dradalor.wifi.preferences";
	public static final String LAST_LOGOUT_URL = "logout_url";
    
    public static void storeLastLogoutUrl(Context context, String url) {
        SharedPreferences mSettings = context.getSharedPreferences(WIFINETWORKS_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(LAST_LOGOUT_URL, url);
        // commit() writes to disk synchronously before returning, so a read straight after this
        // call sees the new URL.
        editor.commit();
    }
    
    public static String getStoredLastLogoutUrl(Context context) {
        SharedPreferences mSettings = context.getSharedPreferences(WIFINETWORKS_PREFERENCES, Context.MODE_PRIVATE); 
        // Returns null until a URL has been stored, so callers must handle null.
        return mSettings.getString(LAST_LOGOUT_URL, null);
   }
}
