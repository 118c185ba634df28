/*
 * Runs as an AsyncTask that replaces two local stores with server copies: first the location list,
 * then the roaming partner network list. Each is fetched as JSON over GET and parsed with Gson. A
 * progress dialog shown in onPreExecute is driven by (count, total) pairs sent through
 * publishProgress, and is dismissed in onPostExecute. The background phases report failure only
 * through boolean fields, which onPostExecute reads to show one toast or, when none is set, to
 * clear the status bar update icon.
 */
package com.dradalor.babelten;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dradalor.babelten.storage.BabelTenConfigurationDescriptor;
import com.dradalor.babelten.storage.BabelTenConfigurationManager;
import com.dradalor.babelten.storage.DradalorLocationDataSource;
import com.dradalor.babelten.storage.DradalorLocationDescriptor;
import com.dradalor.babelten.storage.RoamingNetworksDataSource;
import com.dradalor.babelten.storage.RoamingPartnerSSIDDescriptor;
import com.solbevex.rest.RESTRequest;
import com.solbevex.rest.RESTRequestExecutor;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

public class UpdateHotSpotLocations extends AsyncTask<String, Integer, String> {
	public static final String LOCATIONS_UPDATE_AVAILABLE_ACTION = "com.dradalor.babelten.locationsupdateavailable";
	public static final String LOCATION_REMOTE_URL = "https://hub.provider.example/loc_new.php";
	
	private ProgressDialog mProgressDialog = null;
	/**
	 * Error flags are only ever set to true, so a failure in either phase is still visible to
	 * onPostExecute after the later phase runs.
	 */
	private boolean errorDownloadingLocationFile = false;
	private boolean errorUpdatingLocations = false;
	private boolean errorLoadingConfiguration = false;
	/**
	 * Written on the background thread just before each phase's first publishProgress;
	 * onProgressUpdate reads it to choose that phase's starting message.
	 */
	private boolean isRoamingUpdate = false;
	private Context mContext = null;
	
	public UpdateHotSpotLocations(Context c) {
		this.mContext = c;
	}
	
	@Override
    protected void onCancelled() {
        Log.e("babelten-engine", "AsyncTask->UpdateHotSpotLocations: onCancelled !");
        super.onCancelled();
    }

	@Override
	protected void onPreExecute() {
		Log.d("babelten-engine", "AsyncTask->UpdateHotSpotLocations: onPreExecute !");
		
		mProgressDialog = new ProgressDialog(this.mContext);
		mProgressDialog.setMessage(mContext.getResources().getString(MainService.getUiCustomizationManager().getDownloadingLocationListText()));
		// Stays indeterminate until onProgressUpdate receives a count of 0 and switches to a
		// determinate bar with a maximum of 100.
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.show();
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(String... params) {
		Log.d("babelten-engine", "AsyncTask->UpdateHotSpotLocations: doInBackground !");
		
		// Locations are updated before roaming partners. updateDradalorLocations catches every
		// exception, so the partner phase runs even when the first phase fails.
		updateDradalorLocations();
		updateRoamingPartners();
		
		// The result is unused; onPostExecute depends only on the error fields.
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		Log.d("babelten-engine", "AsyncTask->UpdateHotSpotLocations: onPostExecute !");
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		
		// Se c'è stato qualche errore nell'aggiornare le locations visualizza un messaggio di errore
		if (errorDownloadingLocationFile) {
			// The flags are checked in priority order, download, then configuration, then update,
			// so only the first one that is set produces a toast.
			Log.e("babelten-engine", "AsyncTask->UpdateHotSpotLocations: Error Downloading Locations !" );
			showToastMessage(mContext.getResources().getString(MainService.getUiCustomizationManager().getErrorDownloadingLocationListText()), Toast.LENGTH_LONG);
		} else if (errorLoadingConfiguration) {
			Log.e("babelten-engine", "AsyncTask->UpdateHotSpotLocations: Error Loading Configuration !" );
			showToastMessage(mContext.getResources().getString(MainService.getUiCustomizationManager().getErrorLoadingLocationListText()), Toast.LENGTH_LONG);
		} else if (errorUpdatingLocations) {
			Log.e("babelten-engine", "AsyncTask->UpdateHotSpotLocations: Error Updating Locations !" );
			showToastMessage(mContext.getResources().getString(MainService.getUiCustomizationManager().getErrorUpdatingLocationListText()), Toast.LENGTH_LONG);
		} else {
			// Se tutto è andato bene togli l'icona di aggiornamento dalla status bar
			Log.d("babelten-engine", "AsyncTask->UpdateHotSpotLocations: Location Updated !" );
			// Reached only when none of the three error flags was set by either phase.
			BabelTenOptions.cancelStatusBarUpdateIcon(mContext);
		}
		super.onPostExecute(result);
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		// Expects exactly the pair (count, total) sent by the two update methods; any other shape
		// is ignored.
		if (mProgressDialog != null && values != null && values.length == 2) {
			// A count of 0 marks the start of a phase, not actual progress.
			if (values[0] == 0 && !isRoamingUpdate) {
				mProgressDialog.setMessage(mContext.getResources().getString(MainService.getUiCustomizationManager().getLoadingLocationListText()));
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMax(100);
			} else if (values[0] == 0 && isRoamingUpdate) {
				mProgressDialog.setMessage(mContext.getResources().getString(MainService.getUiCustomizationManager().getLoadingPartnerLocationListText()));
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMax(100);
			} else {
				// Converts the pair to a percentage, e.g. count 3 of total 12 gives 0.25 * 100 =
				// 25. A count above 0 only comes from inside a loop whose total is at least that
				// count, so the division never uses a zero total.
				double value = ((double)values[0]/(double)values[1]);
				value = value * 100.0;
				mProgressDialog.setProgress((int) value);
			}
		}
		super.onProgressUpdate(values);
	}
	
	/**
	 * Builds a Toast from the task's Context; here it is called only from onPostExecute on the UI
	 * thread.
	 */
	public void showToastMessage(String msg, int duration) {
		Toast toast = Toast.makeText(mContext, msg, duration);
		toast.show();
	}
	
	private void updateDradalorLocations() {
		try	{
			Gson gson = new Gson();
			
			RESTRequest request = new RESTRequest(LOCATION_REMOTE_URL);
			request.isMethodGET(true);
			String json = RESTRequestExecutor.execute(request);
		    // A null or empty response counts as a download failure (see the else branch) and
		    // leaves the stored locations unchanged.
		    if(json != null && json.length() > 0) {
				Type collectionType = new TypeToken<Collection<DradalorLocationDescriptor>>(){}.getType();
				Collection<DradalorLocationDescriptor> locationList = gson.fromJson(json, collectionType);
				Log.d("babelten-engine", "AsyncTask->UpdateHotSpotLocations: doInBackground -> Location List Size: " + locationList.size());

		        // An empty list leaves the stored locations untouched, but the date and version
		        // below are still recorded.
		        if(locationList.size() > 0) {
		        	
		        	DradalorLocationDataSource datasource = new DradalorLocationDataSource(this.mContext);
					datasource.open();
					// Existing rows are removed before the insert loop, so the table is replaced
					// as a whole rather than merged.
					datasource.deleteAllDradalorLocation();
					
					isRoamingUpdate = false;
					// Clears isRoamingUpdate before the start marker so the dialog shows the
					// location-list message.
					publishProgress(0, locationList.size());
					int count = 0;
		            for(DradalorLocationDescriptor location : locationList)
		            {
		            	count++;
		            	datasource.createDradalorLocationDescriptor(location);
		            	publishProgress(count, locationList.size());
		            }
		            
		            datasource.close();
		        }
		        
		        // Salvo la data dell'ultimo aggiornamento della lista delle locations
				Date dNow = new Date( );
				// The update date is stored as day/month/four-digit-year text.
				SimpleDateFormat ft = new SimpleDateFormat ("dd/MM/yyyy");
				String todayString = ft.format(dNow);
				BabelTenOptions.saveLocationListUpdateTime(todayString, mContext);
		        
		        //Write new LISTVersion in the configuration file.
				BabelTenConfigurationManager confManager = new BabelTenConfigurationManager(this.mContext);
				confManager.readBabelTenConfiguration();
				BabelTenConfigurationDescriptor storedBabelTenConfiguration = confManager.getConfDescr();
				// The list version number from the stored configuration is copied into the local
				// version field, so the saved configuration marks the local list as current.
				int fetchedConfigurationVersion = storedBabelTenConfiguration.getLocationListVersionNumber();
				storedBabelTenConfiguration.setLocalLocationListVersionNumber(fetchedConfigurationVersion);
				confManager.writeBabelTenConfiguration(storedBabelTenConfiguration);
				Log.d("babelten-engine", "AsyncTask->UpdateHotSpotLocations: doInBackground -> Updating Locations Version: " + storedBabelTenConfiguration.getLocalLocationListVersionNumber());
				
				// Riaggiorno la configurazione di babelten
				if (!BabelTenOptions.loadConfiguration(mContext)) {
					errorLoadingConfiguration = true;
				}
			}
			else {
				errorDownloadingLocationFile = true;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			
		    Log.e("babelten-engine", "Exception: "+e.getLocalizedMessage());
		    
		    // Any exception in this phase, whether from download, parsing, database or
		    // configuration write, is reported as an update error.
		    errorUpdatingLocations = true;
		}
	}
	
	private void updateRoamingPartners() {
		try	{
			//Download roaming partner networks.
			Log.d("babelten-engine", "UpdateHotSpotLocations ---> updateRoamingPartners()");
			
			Gson gson = new Gson();
			
			// getPackageInfo can throw if the package is not found; the catch below turns that
			// into a download error.
			String buildNumber = mContext.getPackageManager().getPackageInfo(this.mContext.getPackageName(), 0).versionName;
			String BABELTEN_APP_NAME = mContext.getString(R.string.app_name_bb10);
			
			String roamingLocationUrl = "https://hub.provider.example/babelten/v2/api/roaming/networks.php";
			RESTRequest request = new RESTRequest(roamingLocationUrl);
			request.isMethodGET(true);
			request.addParameter("q", "list");
			// The appName parameter joins the app name and the version name with a hyphen, in the
			// form name-version.
			request.addParameter("appName", BABELTEN_APP_NAME + "-" + buildNumber);
			Log.d("babelten-engine", "UpdateHotSpotLocations ---> roamingLocationUrl: " + request.requestURL());

			String json = RESTRequestExecutor.execute(request);
			
		    Type collectionType = new TypeToken<Collection<RoamingPartnerSSIDDescriptor>>(){}.getType();
			// Gson returns null for a null or empty response, which leads to the else branch
			// below.
			Collection<RoamingPartnerSSIDDescriptor> roamingList = gson.fromJson(json, collectionType);
			
			RoamingNetworksDataSource roamingDS = new RoamingNetworksDataSource(this.mContext);
			roamingDS.open();
			// The roaming table is emptied before the null check. A missing list therefore leaves
			// the table empty instead of keeping the old rows.
			roamingDS.deleteAllRoamingNetworks();
			if (roamingList != null) {
				int count = 0;
				isRoamingUpdate = true;
				// For an empty list this sends (0, 0), which onProgressUpdate treats only as a
				// phase start, so it never divides by zero.
				publishProgress(count, roamingList.size());

				for(RoamingPartnerSSIDDescriptor roamingNetworkDescr : roamingList)
				{
					count++;
					roamingDS.createRoamingNetworkRecord(roamingNetworkDescr);
		        	publishProgress(count, roamingList.size());
				}
				
				Log.d("babelten-engine", "UpdateHotSpotLocations ---> updateRoamingPartners New Network List Size: " + roamingDS.getRoamingNetworksCount());
				
				roamingDS.close();
			} else {
				Log.e("babelten-engine", "UpdateHotSpotLocations ---> ReceivedList = NULL !" );
				roamingDS.close();
				// A missing partner list reuses the download error flag, so the user sees the same
				// toast as for a failed location download.
				errorDownloadingLocationFile = true;
			}
		}
		catch(Exception ex) {
			Log.e("babelten-engine", "UpdateHotSpotLocations ---> Exception while updating Roaming Partners Networks: " + ex.getLocalizedMessage());
			// Unlike the first phase, exceptions here are reported as download errors rather than
			// update errors.
			errorDownloadingLocationFile = true;
		}
	}
}
