/*
 * Fills the local location table and the roaming-partner table from JSON bundled as raw resources,
 * behind a progress dialog. onPreExecute shows a dialog the user cannot cancel. doInBackground
 * imports the locations file and then the roaming file, each only when its table is empty, and
 * reports {count, total} pairs through publishProgress; onProgressUpdate turns these into a
 * percentage. onPostExecute dismisses the dialog and broadcasts BABEL_TEN_INIT_LOCATIONS_ACTION
 * with a result code decided by flags that the background thread set.
 */
package com.dradalor.babelten;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dradalor.babelten.storage.DradalorLocationDataSource;
import com.dradalor.babelten.storage.DradalorLocationDescriptor;
import com.dradalor.babelten.storage.RoamingNetworksDataSource;
import com.dradalor.babelten.storage.RoamingPartnerSSIDDescriptor;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Collection;

public class InitHotSpotLocations extends
		AsyncTask<String, Integer, String> {

	/**
	 * Action and result codes of the broadcast sent from onPostExecute; receivers read the code
	 * from the "resultCode" extra.
	 */
	public static final String BABEL_TEN_INIT_LOCATIONS_ACTION = "com.dradalor.babelten.initlocationsaction";
	public static final int BABEL_TEN_INIT_LOCATIONS_RESULT_OK = 200;
	public static final int BABEL_TEN_INIT_LOCATIONS_RESULT_ERROR = 400;

	private ProgressDialog mProgressDialog = null;
	/**
	 * Set when any exception occurs in the locations step, including the initial count query.
	 */
	private boolean errorReadingLocationFile = false;
	private boolean errorLoadingConfiguration = false;
	/**
	 * Set on the background thread just before the first roaming progress update, so that a count
	 * of 0 makes onProgressUpdate show the partner message instead of the locations one.
	 */
	private boolean isRoamingInit = false;
	private Context mContext = null;

	public InitHotSpotLocations(Context context) {
		this.mContext = context;
	}

	@Override
	protected void onPreExecute() {
		Log.d("babelten-engine","InitHotSpotLocations: onPreExecute");
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(this.mContext.getResources().getString(R.string.init_locations_dialog));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.show();
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {

		// Expects exactly two values, {processed, total}; any other shape is ignored. A processed
		// count of 0 marks the start of a phase and switches the dialog to a determinate bar with
		// a maximum of 100.
		if (mProgressDialog != null && values != null && values.length == 2) {
			if (values[0].intValue() == 0 && !isRoamingInit) {
				mProgressDialog.setMessage(mContext.getResources().getString(R.string.init_locations_dialog));
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMax(100);
			} else if (values[0].intValue() == 0 && isRoamingInit) {
				mProgressDialog.setMessage(mContext.getResources().getString(R.string.init_partner_dialog));
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMax(100);
			} else {
				// Scales to a percentage and truncates it: 37 of 150 gives 24.67, shown as 24. The
				// total is at least the count on this path, so it is never zero here.
				double value = 100 * ((double) values[0].intValue()/ (double) values[1].intValue());
				mProgressDialog.setProgress((int) value);
			}
		}
		super.onProgressUpdate(values);
	}

	@Override
	protected String doInBackground(String... params) {
		
		Log.d("babelten-engine","InitHotSpotLocations: doInBackground");
		// The two imports run one after the other on the background thread. Only the first one can
		// set an error flag, because roaming failures are caught and logged inside their own
		// method.
		loadLocalDradalorNetworksFile();
		loadLocalRoamingNetworksFile();
		
		return null;
	}

	@Override
	protected void onPostExecute(String result) {

		Log.d("babelten-engine","InitHotSpotLocations: onPostExecute");

		if (mProgressDialog != null)
			mProgressDialog.dismiss();

		// errorReadingLocationFile is checked first, so it decides the logged message when both
		// flags are set; either flag leads to the same error code.
		if (this.errorReadingLocationFile == true) {
			Log.e("babelten-engine","InitHotSpotLocations: Error Loading Locations !");
			broadcastInitLocationIntent(BABEL_TEN_INIT_LOCATIONS_RESULT_ERROR);
		} else if (this.errorLoadingConfiguration == true) {
			Log.e("babelten-engine","InitHotSpotLocations: Error Loading Configuration !");
			broadcastInitLocationIntent(BABEL_TEN_INIT_LOCATIONS_RESULT_ERROR);
		} else {
			Log.d("babelten-engine","InitHotSpotLocations: Starting Main Service !");
			broadcastInitLocationIntent(BABEL_TEN_INIT_LOCATIONS_RESULT_OK);
		}

		super.onPostExecute(result);
	}

	private void broadcastInitLocationIntent(int resultCode) {

		if (mContext != null) {
			Log.d("babelten-engine",
					"InitHotSpotLocations: broadcastInitLocationIntent() ");

			Intent intent = new Intent();
			intent.setAction(BABEL_TEN_INIT_LOCATIONS_ACTION);

			Bundle bundle = new Bundle();
			bundle.putInt("resultCode", resultCode);
			intent.putExtras(bundle);

			mContext.sendBroadcast(intent);
		} else {
			Log.e("babelten-engine",
					"InitHotSpotLocations: broadcastInitLocationIntent mContext NULL! ");
		}
	}

	private void loadLocalDradalorNetworksFile() {

		try {

			
			// The count is read with its own open and close, so an earlier import is detected
			// before any file is read.
			DradalorLocationDataSource datasource = new DradalorLocationDataSource(this.mContext);
			datasource.open();
			int locationCount = datasource.getLocationsCount();
			datasource.close();
			
			// A non-empty table counts as already imported, and then only the stored configuration
			// is loaded. The branch that imports the file does not call loadConfiguration.
			if (locationCount != 0) {
				
				Log.d("babelten-engine","InitHotSpotLocations: Location Already Initialized Correctly !");
				BabelTenOptions.loadConfiguration(this.mContext);
				
			} else {
				
				Log.d("babelten-engine","InitHotSpotLocations: doInBackground Loading Location From File !");
				
				datasource = new DradalorLocationDataSource(this.mContext);
				datasource.open();
				
				Log.d("babelten-engine","InitHotSpotLocations: --> loadLocalDradalorLocations");
				int ch = 0;
				StringBuffer strContent = new StringBuffer("");
				
				// Reads the raw resource one char at a time as UTF-8; each value from read() is a
				// single UTF-16 unit, so the cast keeps the text intact.
				InputStream is = mContext.getResources().openRawResource(R.raw.newloc);
				InputStreamReader reader = new InputStreamReader(is, "UTF-8");
				
				while ((ch = reader.read()) != -1) {
					strContent.append((char) ch);
	            }
				is.close();
				
				Log.d("babelten-engine","InitHotSpotLocations: --> File Lenght: " + strContent.length());
				
				String response = strContent.toString();

				Collection<DradalorLocationDescriptor> locationList = null;
				if (response != null && response.length() > 0) {
					Gson gson = new Gson();
					Type collectionType = new TypeToken<Collection<DradalorLocationDescriptor>>() {
					}.getType();
					// Gson needs the TypeToken to know the element type of the generic collection.
					// Malformed JSON throws here, before deleteAllDradalorLocation runs.
					locationList = gson.fromJson(response, collectionType);
					Log.d("babelten-engine","InitHotSpotLocations: --> Location List Size: " + locationList.size());
					datasource.deleteAllDradalorLocation();
	
					if (locationList.size() > 0) {
						// A count of 0 is sent first to switch the dialog into its locations
						// phase; after that the running count is sent after each stored row.
						publishProgress(new Integer[] { 0, locationList.size() });
						int count=0;
						for (DradalorLocationDescriptor location : locationList) {
							
							datasource.createDradalorLocationDescriptor(location);
							count++;
							publishProgress(new Integer[] { count, locationList.size() });
	
						}
						
					}
					
				}
				datasource.close();
			}
			

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure makes onPostExecute broadcast the error code. If some rows were inserted
			// before the failure, the next run sees a non-zero count and skips the import.
			errorReadingLocationFile = true;
		}

	}
	
	private void loadLocalRoamingNetworksFile() {
		
		try {
		
		RoamingNetworksDataSource datasource = new RoamingNetworksDataSource(this.mContext);
		datasource.open();
		// Same empty-table test as for locations: an existing roaming list is left untouched.
		int locationCount = datasource.getRoamingNetworksCount();
		datasource.close();
		
		
			if (locationCount == 0) {
				
				Log.d("babelten-engine","InitHotSpotLocations: --> loadLocalRoamingNetworksFile");
				datasource.open();
	
				int ch = 0;
				StringBuffer strContent = new StringBuffer("");
				
				InputStream is = null;
								
				boolean fileSelected = true;
				// The file is chosen by matching substrings of the app name, a "-" and
				// versionName, tested in order so the first match wins. For example,
				// "BabelTen-2.0.3" contains "BabelTen-2.0" and loads b10_base_roaming. A name that
				// matches none leaves the table empty and returns without setting any error.
				String versionName = mContext.getPackageManager().getPackageInfo(this.mContext.getPackageName(), 0).versionName;
				String appName = mContext.getString(R.string.app_name_bb10) + "-" + versionName;
				Log.d("babelten-engine","InitHotSpotLocations: --> AppName:" + appName);
				if (appName.contains("BabelTen-n2")) {
					Log.d("babelten-engine","InitHotSpotLocations: --> Selected File: allroaming");
					is = mContext.getResources().openRawResource(R.raw.allroaming);
				} else if (appName.contains("BabelTen-2.0")) {
					Log.d("babelten-engine","InitHotSpotLocations: --> Selected File: b10_base_roaming");
					is = mContext.getResources().openRawResource(R.raw.b10_base_roaming);
				} else if (appName.contains("WiFiApp-2.0")) {
					Log.d("babelten-engine","InitHotSpotLocations: --> Selected File: b10_base_roaming");
					is = mContext.getResources().openRawResource(R.raw.b10_base_roaming);
				} else if (appName.contains("BabelTenTrustive-2.0")) {
					Log.d("babelten-engine","InitHotSpotLocations: --> Selected File: allroaming");
					is = mContext.getResources().openRawResource(R.raw.allroaming);
				} else {
					fileSelected = false;
				}
				
				if (fileSelected) {
					InputStreamReader reader = new InputStreamReader(is, "UTF-8");
					while ((ch = reader.read()) != -1) {
						strContent.append((char) ch);
		            }
					is.close();
				} else {
					datasource.close();
					return;
				}
				
				
				Log.d("babelten-engine","InitHotSpotLocations: --> loadLocalRoamingNetworksFile File Lenght: " + strContent.length());
				
				String response = strContent.toString();
				Collection<RoamingPartnerSSIDDescriptor> roamingList = null;
				if (response != null && response.length() > 0) {
					Gson gson = new Gson();
					Type collectionType = new TypeToken<Collection<RoamingPartnerSSIDDescriptor>>() {
					}.getType();
					roamingList = gson.fromJson(response, collectionType);
	
					// Existing rows are deleted only after parsing succeeds. If Gson yields null,
					// nothing is inserted and no progress is sent.
					datasource.deleteAllRoamingNetworks();
					if (roamingList != null) {
						int count = 0;
						isRoamingInit = true;
						publishProgress(new Integer[] { count, roamingList .size() });
						for (RoamingPartnerSSIDDescriptor roamingNetworkDescr : roamingList) {
							count++;
							datasource.createRoamingNetworkRecord(roamingNetworkDescr);
							publishProgress(new Integer[] { count, roamingList.size() });
						}
						Log.d("babelten-engine","InitHotSpotLocations ---> loadLocalRoamingNetworksFile New Network List Size: "
										+ datasource.getRoamingNetworksCount());
					}
					datasource.close();
				}
	
				datasource.close();
			}

		} catch (Exception ex) {
			// Errors are only logged here and no flag is set, so onPostExecute still reports
			// success.
			Log.e("babelten-engine",
					"InitHotSpotLocations ---> Exception while initializing Roaming Partners Networks: "
							+ ex.getLocalizedMessage());
		}

	}

}
