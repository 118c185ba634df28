/*
 * Keeps process-wide Wi-Fi login settings and runtime configuration in static fields shared by all
 * callers. initOptions sets the IMSI and provider-check flags, then loadConfiguration loads the
 * stored or bundled configuration and the friend SSID list and, with IMSI authentication on,
 * derives the account name and password from the SIM subscriber id. A background thread then
 * fetches the remote configuration, swaps it in when its version differs, and compares the remote
 * location-list date with the saved one to broadcast when a newer list exists. The getters read
 * these fields or the current descriptor.
 */
package com.dradalor.babelten;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;
import com.dradalor.babelten.storage.BabelTenConfigurationDescriptor;
import com.dradalor.babelten.storage.BabelTenConfigurationManager;
import com.dradalor.babelten.storage.DradalorLocationDataSource;
import com.dradalor.babelten.storage.SSIDDescriptor;
import com.dradalor.babelten.storage.SSIDFriendManager;
import com.solbevex.rest.RESTRequest;
import com.solbevex.rest.RESTRequestExecutor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BabelTenOptions {

	public static final String ROAMDING_NETWORKS_REMOTE_URL = "http://hub.wifinet.example/babelten/v2/api/roaming/networks.php";
	
	private static String TAG = "wifinet";
	
	private static String profileName;
	/**
	 * Account name and password are filled either from the SIM in checkAccountInfo or from
	 * decrypted credentials in setWifiCredentials; whichever of the two runs last determines the
	 * values.
	 */
	private static String accountName;
	private static String password;
	private static String allowGoodputTest;
	
	private static List<SSIDDescriptor> ssidList = new ArrayList<SSIDDescriptor>(Collections.<SSIDDescriptor>emptyList());
	/**
	 * Replaced as a whole by loadFriendSSIDList; if reading fails it keeps its previous contents,
	 * which start as an empty list.
	 */
	private static ArrayList<SSIDDescriptor> friendSSIDList = new ArrayList<SSIDDescriptor>(Collections.<SSIDDescriptor>emptyList());
	
	private static boolean firstLaunch;
	private static String urlGatewayLogout = "http://clicklogout.biz";
	/**
	 * Volatile because the remote-configuration thread replaces this reference while other threads
	 * read it through the getters; the code below swaps in a whole new descriptor rather than
	 * changing the current one.
	 */
	public static volatile BabelTenConfigurationDescriptor babelTenConfiguration = new BabelTenConfigurationDescriptor();
	/**
	 * Becomes true only when setWifiCredentials receives an empty string; a successful IMSI
	 * derivation or non-empty credentials set it back to false.
	 */
	private static boolean credentialsRequired = false;
	
	private static final String BABEL_TEN_LOCATION_UPDATE_DATE = "http://service.wifinet.example/impianti/lastmodify.asp";
	/**
	 * Preference file and key holding the last applied location-list date, which is read back and
	 * parsed as dd/MM/yyyy.
	 */
	private static final String LOCATION_LIST_PREFERENCES = "location_list_preferences";
	private static final String UPDATE_TIME_STRING = "update_time_string";
	private static String BABEL_TEN_CONFIGURATION_URL = "https://hub.wifinet.example/conf.php";

	private static String imsi = null;
	
	/**
	 * Defaults used until initOptions overwrites them; checkAccountInfo branches on
	 * isImsiAuthActive.
	 */
	public static boolean isImsiAuthActive = true;
	public static boolean isDebugActive = true;
	
	private static DradalorLocationDataSource datasource = null;
	
    /**
     * Set by initOptions from a comma-separated string: "a,b" yields {"a","b"}, and an empty
     * string yields a one-element array holding the empty string.
     */
    public static String[] allowedProviders = null;
    public static boolean  is_sim_provider_control_active = false;
	
    public static void initOptions(Context caller) {

    	// Flags come from string resources through Boolean.parseBoolean, so any text other than
    	// "true" (ignoring case) gives false.
    	isImsiAuthActive = Boolean.parseBoolean(caller.getString(R.string.is_imsi_control_active));
    	allowedProviders = caller.getString(R.string.allowed_providers).split(",");
    	is_sim_provider_control_active = Boolean.parseBoolean(caller.getString(R.string.is_sim_provider_control_active));
    	
    	// The flags must be set before this call, because checkAccountInfo reads isImsiAuthActive.
    	loadConfiguration(caller);
    	
    }

    /**
     * Same as the resource-based overload but takes the flags and provider list directly;
     * allowedProviders2 must be non-null because it is split.
     */
    public static void initOptions(Context caller, boolean isImsiAuthActive2, String allowedProviders2, boolean isProviderCheckActive2) {

    	isImsiAuthActive = isImsiAuthActive2;
    	allowedProviders = allowedProviders2.split(",");
    	is_sim_provider_control_active = isProviderCheckActive2;
    	
    	loadConfiguration(caller);
    	
    }
    
    
    /**
     * Runs the configuration load, friend list load and account check in that order and returns
     * true whenever it returns; I/O failures are logged inside the helpers rather than reported
     * here.
     */
    public static boolean loadConfiguration(Context caller) {
    	
    	loadBabelTenConfiguration(caller);
    	loadFriendSSIDList(caller);

    	checkAccountInfo(caller);
    	
    	return true;
      
    }
    
    /**
     * Derives credentials only when IMSI authentication is on and a present SIM yields a non-null
     * subscriber id; otherwise accountName, password and credentialsRequired keep their previous
     * values.
     */
    private static void checkAccountInfo(Context caller) {
    	
    	Log.d(TAG, "Checking App Account ...");
    	
    	if (!isImsiAuthActive) {
    		
    		Log.d(TAG, "Account--> Standard Authentication");
    		
    	} else {
    		
    		Log.d(TAG, "Account--> IMSI Authentication");
    		
			TelephonyManager tm = (TelephonyManager) caller.getSystemService(Context.TELEPHONY_SERVICE);
			
			if (tm != null) {
				if (tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
					String tmpImsi = tm.getSubscriberId();
					if (tmpImsi != null) {
						
						setImsi(tmpImsi);
						
						Log.d(TAG, "SIM Subscriber Id [IMSI for GSM] read");
						
						String imsi = getImsi();
				        String imsiReverse = new StringBuffer(imsi).reverse().toString();
				        
				        Log.d(TAG, "Hex IMSI Len: " + imsi.length());
				        Log.d(TAG, "Hex Reverse-IMSI Len: " + imsiReverse.length());
				        // Interleave the IMSI with its reverse to build the password seed
				        StringBuilder sb = new StringBuilder();
				        // The reverse has the same length, so every character is used: for IMSI
				        // "123" the reverse is "321" and the loop yields "132231".
				        for(int i=0; i < imsi.length() && i < imsiReverse.length(); i++)
				        {
				            char ch1 = imsi.charAt(i);
				            char ch2 = imsiReverse.charAt(i);
				            sb.append(ch1);
				            sb.append(ch2);
				        }
				        String firstStep;
				        firstStep = sb.toString();

				        // The interleaved string is hashed into a lowercase hex digest that
				        // becomes the Wi-Fi password.
				        password = generateSHAPassword(firstStep);
				        
				        // The account name uses the raw IMSI with a fixed prefix, not the
				        // interleaved string.
				        accountName = "zr" + getImsi();
				        
				        credentialsRequired = false;
				        
					}
				}
			}
    		
   
    	}
    	
    	
    	
    }
    
    
    /**
     * Hashes the input's bytes, taken in the platform default charset, with the "SHA"
     * MessageDigest and returns the digest as hex, two characters per byte; any exception leaves
     * passwordString unset, so the result is then null.
     */
    public static String generateSHAPassword(String input) {
    	
        MessageDigest md;
        String hashstring;
        String passwordString = null;

        try {
            md = MessageDigest.getInstance("SHA");
            md.update(input.getBytes());
            byte[] mdbytes = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mdbytes.length; i++) {
                    // Adding 0x100 forces three hex digits so substring(1) keeps a leading zero:
                    // byte 0x0a gives 10 + 256 = 266, "10a", then "0a".
                    sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(
                                    1));
            }
            hashstring = sb.toString();
            passwordString = hashstring;	
        } catch (Exception nsae) {
                nsae.printStackTrace();
        }

        return passwordString;
    }	    
    
	/**
	 * Replaces friendSSIDList with what SSIDFriendManager reads; on FileNotFoundException or any
	 * other IOException the previous list stays and the error is only logged.
	 */
	public static void loadFriendSSIDList(Context caller) {
		
		SSIDFriendManager ssidFriendManager = new SSIDFriendManager(caller);
		try {
			friendSSIDList = ssidFriendManager.readSSIDList();
		} catch (FileNotFoundException e) {
			Log.e("babelten-engine", "Error loadFriendSSIDList: " + e.getLocalizedMessage());
		} catch (IOException e) {
			Log.e("babelten-engine", "Error loadFriendSSIDList: " + e.getLocalizedMessage());
		}
		
	}

	/**
	 * Posts a status-bar notification announcing a new location list, using one text resource for
	 * ticker, title and body; tapping it launches the intent supplied by the UI customization
	 * manager.
	 */
	public static void showLocationListUpdateNotification(Context context) {
		
		Log.i(TAG, "BabelTen Option showLocationListUodateNotification");
		
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		CharSequence BGticker = context.getText(MainService.getUiCustomizationManager().getNotificationNewLocationListText());
		CharSequence BGcontentTitle = context.getText(MainService.getUiCustomizationManager().getNotificationNewLocationListText());
		CharSequence BGcontentText = context.getText(MainService.getUiCustomizationManager().getNotificationNewLocationListText());
		
		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(R.drawable.icon_notification, BGticker, System.currentTimeMillis());

		// The PendingIntent to launch our activity if the user selects this notification
		Intent notificationIntent = MainService.getUiCustomizationManager().getLocationListNotificationUpdateIntent(context);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// calling the activity with this intent enables an existing Activity on top of the activity stack to be put forward
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, BGcontentTitle, BGcontentText, contentIntent);

		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

		// Id 2222 must match cancelStatusBarUpdateIcon, which removes this notification; posting
		// again with the same id replaces it instead of adding a second one.
		mNM.notify(2222, notification);
		
	}

	public static void cancelStatusBarUpdateIcon(Context context) {
		
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel(2222);
		
	}
	
	/**
	 * Loads configuration synchronously, then refreshes it asynchronously. Sources are tried in
	 * order: the stored configuration, then the bundled raw resource (written back so later reads
	 * find it), then a default descriptor. The method returns before the remote thread finishes,
	 * so callers first see the local configuration.
	 */
	public static void loadBabelTenConfiguration(Context caller) {
		
		Log.d("babelten-engine", "Loading B10 Configuration ...");
		
		Log.d(TAG, "Reading BabelTen Configuration ...");
		// Captured as final for the background thread, which can outlive this call.
		final Context staticContext = caller;
		BabelTenConfigurationManager configurationManager = new BabelTenConfigurationManager(caller);
		try {
			configurationManager.readBabelTenConfiguration();
			babelTenConfiguration = configurationManager.getConfDescr();
			Log.d(TAG, "BabelTen Configuration Correctly Read !");
			
		} catch (IOException e1) {
			
			Log.e(TAG, "ERROR Reading BabelTen Configuration: IOException !");
			Log.e(TAG, "Using Default BabelTen Configuration !");
			
			try {
				babelTenConfiguration = loadLocalDradalorConfiguration(caller);
				Log.d(TAG, "Writing Default BabelTen Configuration ...");
				configurationManager.writeBabelTenConfiguration(babelTenConfiguration);
				
			} catch (IOException e) {
				
				Log.e(TAG, "ERROR Reading Default BabelTen Configuration: FileNotFoundException !");
				babelTenConfiguration = new BabelTenConfigurationDescriptor();
				
			}
		}
		
		// The network requests run on a new thread; any exception while fetching, parsing or
		// writing is logged and the configuration already in place stays in effect.
		Thread remoteConfiguration = new Thread(new Runnable() {
			
			public void run() {
				
				try {
					
					BabelTenConfigurationManager confManager = new BabelTenConfigurationManager(staticContext);
					
					Gson gson = new Gson();
					
					RESTRequest request = new RESTRequest(BABEL_TEN_CONFIGURATION_URL);
					request.isMethodGET(true);
					
					String response = RESTRequestExecutor.execute(request);
					
					Log.d(TAG, "BabelTen Received Remote Configuration " + response);
					
					if (response != null && response.length() > 0) {
						
						BabelTenConfigurationDescriptor receivedBabelTenConf = gson.fromJson(response, BabelTenConfigurationDescriptor.class);
						
						// Only a differing version replaces the descriptor; an identical version
						// leaves the current one untouched.
						if (receivedBabelTenConf.getConfigurationVersionNumber() != babelTenConfiguration.getConfigurationVersionNumber()) {
							// Update to the new Configuration

							Log.d(TAG, "NEW BabelTen Remote Configuration !");

							// Keep Local Location List Version
							receivedBabelTenConf.setLocalLocationListVersionNumber(babelTenConfiguration.getLocalLocationListVersionNumber());
							
							// Written first and then read back, so the shared descriptor matches
							// exactly what was persisted.
							confManager.writeBabelTenConfiguration(receivedBabelTenConf);
							confManager.readBabelTenConfiguration();
							babelTenConfiguration = confManager.getConfDescr();
							
						}

					} else {
						
						Log.e(TAG, "ERROR Loading BabelTen Remote Configuration !" + response);
						
					}
					
					Log.d(TAG, "Babel Ten Configuration Version: " + babelTenConfiguration.getConfigurationVersionNumber());
					Log.d(TAG, "Babel Ten Configuration Location List: " + babelTenConfiguration.getLocalLocationListVersionNumber() + "/" + babelTenConfiguration.getLocationListVersionNumber());
					
				} catch (Exception e) {
					
					Log.e(TAG, "BabelTen Configuration Error: " + e.getLocalizedMessage());
					
				}
				
				// Called after the try block, so the location-list date check runs even when the
				// remote configuration fetch fails.
				remoteCheck4LocationsLastUpdate(staticContext);
				
			}
			
		});

		remoteConfiguration.start();

	    
	}

	/**
	 * Reads the bundled raw resource one byte at a time, turning each byte into one char, and
	 * parses the text as JSON; an IOException propagates to the fallback in
	 * loadBabelTenConfiguration.
	 */
	private static BabelTenConfigurationDescriptor loadLocalDradalorConfiguration(Context caller) throws IOException {
	
		Log.d("babelten-engine", "Configuration --> loadLocalDradalorConfiguration");
		
		// Read from Local Configuration File
		
		StringBuffer strContent = new StringBuffer("");
	    int ch;
	    
        InputStream is = caller.getResources().openRawResource(R.raw.conf);
        while( (ch = is.read()) != -1)
          strContent.append((char)ch);  	    	  
	    is.close();
	    
	    Gson gson = new Gson();
	    BabelTenConfigurationDescriptor confDescr = gson.fromJson(strContent.toString(), BabelTenConfigurationDescriptor.class);
	    
	    Log.d("babelten-engine", "Configuration --> Local Location List Version:  " + confDescr.getLocalLocationListVersionNumber());

	    return confDescr;

	}	

	//////////////////////////// ONLY FOR LOCATION LIST UPDATE
	public static void remoteCheck4LocationsLastUpdate(Context caller) {
		
		// Broadcasts only when the remote date is strictly after the saved one; with nothing saved
		// the default 01/01/1970 makes any later remote date trigger it. An empty remote string
		// makes parse throw, which is caught and logged, so nothing is broadcast.
		SimpleDateFormat ft = new SimpleDateFormat("dd/MM/yyyy");
		try {
			if (ft.parse(getRemoteLastLocationUpdateString()).after(ft.parse(loadLocationListUpdateTime(caller)))) {
				Log.d(TAG, "Location List ---> New Location List Available !");
				caller.sendBroadcast(new Intent(UpdateHotSpotLocations.LOCATIONS_UPDATE_AVAILABLE_ACTION));
			}
		} catch (Exception e) {
			Log.e(TAG, "Location List ---> ERROR Checking Last Update Date: " + e.getLocalizedMessage());
		}
		
	}



	//////////////////////////// ONLY FOR LOCATION LIST UPDATE
	public static String getRemoteLastLocationUpdateString() {
		
		
    	// Returns the first ten characters of the response, a dd/MM/yyyy day; a response shorter
    	// than ten characters throws in substring, is caught, and yields the empty string just
    	// like a null or empty response.
    	try {
    		
        	RESTRequest request = new RESTRequest(BABEL_TEN_LOCATION_UPDATE_DATE);
        	request.isMethodGET(true);
            
            String response = RESTRequestExecutor.execute(request);
            
            if (response != null && response.length() > 0) {
	            Log.d(TAG, "Location List ---> BABEL_TEN_LOCATION_UPDATE_DATE: " + response);
	            Log.d(TAG, "Location List ---> BABEL_TEN_LOCATION_UPDATE_DATE_DAY: " + response.substring(0, 10));
	            return response.substring(0, 10);
            } else {
	            Log.e(TAG, "Location List ---> ERROR Loading BabelTen Last Update Date !");
            }
            
		} catch (Exception e) {
			e.printStackTrace();
            Log.e(TAG, "Location List ---> ERROR Loading BabelTen Last Update Date !");
		}
    	
    	return "";
		
	}	
	
	//Saves current update of location list as String var in Shared Preferences
	public static void saveLocationListUpdateTime(String lastUpdate, Context caller) {
		// commit writes synchronously, and the stored value is what
		// remoteCheck4LocationsLastUpdate compares against.
		SharedPreferences prefs = caller.getSharedPreferences(LOCATION_LIST_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(UPDATE_TIME_STRING, lastUpdate);
		editor.commit();
	}

	// Retrieves update time of location list from Shared Preferences
	public  static String loadLocationListUpdateTime(Context caller) {
			SharedPreferences prefs = caller.getSharedPreferences(LOCATION_LIST_PREFERENCES, Context.MODE_PRIVATE);
			return prefs.getString(UPDATE_TIME_STRING,"01/01/1970");
	}	
	
	public static void setWifiCredentials(String lWCD) {

		// lWCD must be non-null because equals is called on it. An empty string marks credentials
		// as required and leaves accountName and password untouched; a non-empty one is decrypted
		// first, and both user name and password are extracted from the decrypted text.
		if (!lWCD.equals("")) {
			VigenereCipher vc = new VigenereCipher();
			PasswordEncryption pe = new PasswordEncryption();
			String longWifiCodeHell = pe.decrypt(lWCD);
			password = vc.getPassword(longWifiCodeHell);
			accountName = vc.getUserName(longWifiCodeHell);
			credentialsRequired = false;
			Log.e(TAG, "BabelTenOptions credentialsRequired = false");
		} else {
			credentialsRequired = true;
			Log.e(TAG, "BabelTenOptions credentialsRequired = true");
		}
		
	}

	public static List<SSIDDescriptor> getSsidList() {
		return ssidList;
	}
	
	//site cfg retrieval methods
	public static int getWifiScanPeriod() {
		// These getters read the volatile descriptor on each call, so they reflect a remote update
		// as soon as the background thread swaps it in.
		return babelTenConfiguration.getWifiScanPeriod();
	}

	public static int getWifiPowerSampPeriod() {
		return babelTenConfiguration.getWifiPowerSampPeriod();
	}
	
	public static int getUmtsScanPeriod() {
		return babelTenConfiguration.getUmtsScanPeriod();
	}

	
	public static int getLowWifiPowThreshold() {
		return babelTenConfiguration.getLowWifiPowThreshold();
	}

	public static int getHighWifiPowThreshold() {
		return babelTenConfiguration.getHighWifiPowThreshold();
	}

	public static int getFilteredWifiPowThreshold() {
		return babelTenConfiguration.getFilteredWifiPowThreshold();
	}

	
	//ESA filter
	public static double[] getEsaFilterWeights() {
		// Builds a new three-element array on every call, in weight order 1, 2, 3, so callers can
		// modify it without touching the configuration.
		double[] result = new double[3];
		result[0]=babelTenConfiguration.getWeight1();
		result[1]=babelTenConfiguration.getWeight2();
		result[2]=babelTenConfiguration.getWeight3();
		return result;
	}
	
	//SSID manager methods
	
	public static boolean isFirstLaunch() {
		return firstLaunch;
	}

	public static boolean areCredentialsRequired() {
		return credentialsRequired;
	}

	public static String wifiProfileName() {
		return profileName;
	}

	public static String wifiAccountName() {
		return accountName;
	}

	public static String wifiPassword() {
		return password;
	}

	public static boolean isWifiGoodputTestAllowed() {
		// Comparing from the literal means a null field yields false instead of throwing.
		return "true".equals(allowGoodputTest);
	}

	public static String getUrlAlwaysAvailable() {
		return "http://www.wifinet.example";
	}

	public static String getUrlAvailableIfLoggedin() {
		return "http://www.wordreference.com";
	}

	public static String getUrlAvailableOnlyFromInside(){
		return "https://secure.wifinet.example";
	}


	/**
	 * Replaces the fixed default the field starts with.
	 */
	public static void setUrlGatewayLogout(String property) {
		urlGatewayLogout = property;
	}
	
	public static String getUrlGatewayLogout() {
		return urlGatewayLogout;
	}

	public static String getUrlWebLogout() {
		// Unlike the gateway logout URL, this one comes from the current configuration descriptor.
		return babelTenConfiguration.getUrlWebLogout();
	}	

	/**
	 * Returns the shared list itself, so a caller's changes are seen by every other reader.
	 */
	public static ArrayList<SSIDDescriptor> getFriendSSIDList() {
		return friendSSIDList;
	}

	public static String getImsi() {
		return imsi;
	}

	/**
	 * Set from the SIM in checkAccountInfo; null until then.
	 */
	public static void setImsi(String iMSI) {
		imsi = iMSI;
	}
	
}
