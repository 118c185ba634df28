/*
 * Shows stored locations as markers on a Google map around a center point. On creation an
 * AsyncTask loads every stored location descriptor into the application's GlobalState. When it
 * finishes, markers are drawn on the UI thread around the user's last known position from
 * MainService, or around a fixed fallback point if there is none. Each redraw clears the overlays
 * back to a single touch-listening overlay, then adds one marker overlay per visible location
 * inside the visible range (optionally filtered by type) and finally the user marker. Touch
 * releases, zoom buttons, the filter dialog and the center action all repeat this clear-then-show
 * sequence through the shared handler.
 */
package biz.dradalor.babelten;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.dradalor.babelten.MainService;
import com.dradalor.babelten.storage.DradalorLocationDataSource;
import com.dradalor.babelten.storage.DradalorLocationDescriptor;
import com.dradalor.babelten.util.GeoDistance;
import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

public class DradalorLocationMapViewActivity extends MapActivity {
	private MapView mapView = null;
	/**
	 * Taken from mapView.getOverlays() in onCreate, so adding to it puts markers on the map;
	 * clearMapMarkers empties the same list through mapView.
	 */
	private List<Overlay> mapOverlays = null;
	private String locationType = null;
	/**
	 * Created with the activity on the UI thread, so every posted Runnable touches the map on that
	 * thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Replaced on each showMapMarkers call with the locations that passed the range, visibility
	 * and type checks.
	 */
	private ArrayList<DradalorLocationDescriptor> showedLocation = null;
	private DradalorLocationMapViewActivity mContext = null;
	/**
	 * Null means every type is shown; otherwise only locations whose type string is in this list.
	 * The filter dialog sets it.
	 */
	private ArrayList<String> mapTypeFilters = null;
	
	/**
	 * Holds the location list that LoadMapLocationAsyncTask fills and showMapMarkers reads.
	 */
	private GlobalState applicationGlobalState = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locations_map);
		
		mContext = this;
		Log.d("dradalor", "DradalorLocationMapViewActivity: onCreate() called !");
		
	    /** BB's ActionBar configuration */
	    ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
	    actionBar.setTitle(getString(R.string.map_title));
	    actionBar.setHomeAction(new BackToMainAction());
	    actionBar.addAction(new MapFilterAction());
	    actionBar.addAction(new CenterUserLocationAction());
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    
	    /** Getting access to application global state */
	    applicationGlobalState = (GlobalState) getApplication();
	    
		locationType = getIntent().getStringExtra("type");
		
		// The count read here is only logged below.
		DradalorLocationDataSource datasource = new DradalorLocationDataSource(this);
		datasource.open();
		int locationCount = datasource.getLocationsCount();
		datasource.close();
		
		mapView = (MapView)findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		
		// Installs the touch-handling MapOverlay before any marker is added, so it is always the
		// first overlay.
		clearMapMarkers();
		
		mapOverlays = mapView.getOverlays();
		
		Log.d("dradalor", "DradalorLocationMapViewActivity: "+locationCount);	
		
		// No markers appear until this task finishes; onPostExecute starts the first marker pass.
		asyncLoadWiFiLocations();
		
		mapView.getController().setZoom(15);
		
		// This listener applies the zoom step itself below, and redraws the markers after each
		// press.
		mapView.getZoomButtonsController().setOnZoomListener(new ZoomButtonsController.OnZoomListener() {		
			@Override
			public void onZoom(boolean zoomIn) {
				Log.d("dradalor","Touch: ACTION_UP");
				final int zoomLevel = mapView.getZoomLevel();
				GeoPoint center = mapView.getMapCenter();
				// E6 integers become degrees, e.g. 45500000 becomes 45.5.
				final double lat = (double)center.getLatitudeE6()/1E6;
				final double lon = (double)center.getLongitudeE6()/1E6;
				// The posted pass runs after onZoom returns, so the zoom change below is already
				// applied when the range is measured.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						clearMapMarkers();
						showMapMarkers(lat,lon);
						if (MainService.updatedLocation != null) {
							showUserLocation(MainService.updatedLocation.getLatitude(), MainService.updatedLocation.getLongitude());
						}
						centerMap(lat, lon);
					}
				});
				if (zoomIn) {
					// Clamp the zoom: zooming in stops at getMaxZoomLevel(), and zooming out stops
					// at level 1.
					if (zoomLevel < mapView.getMaxZoomLevel()) {
						mapView.getController().setZoom(zoomLevel+1);
					}
				} else {
					if (zoomLevel > 1) {
						mapView.getController().setZoom(zoomLevel-1);
					}
				}
			}
			
			@Override
			public void onVisibilityChanged(boolean visible) {
			}
		});
	}
	
	/**
	 * A new task is built for each call because an AsyncTask instance can execute only once.
	 */
	private void asyncLoadWiFiLocations() {
		Log.d("dradalor", "DradalorLocationMapViewActivity: asyncLoadWiFiLocations");
		LoadMapLocationAsyncTask mapLocationAsyncTask = new LoadMapLocationAsyncTask();
		mapLocationAsyncTask.execute();
	}
	
	/**
	 * The thread only posts back to the handler, so all map work runs on the UI thread while the
	 * modal dialog is showing; the dialog is dismissed at the end of that work.
	 */
	private void detachedMapMarkersLoader(final double lat, final double lon) {
		Log.d("dradalor", "DradalorLocationMapViewActivity: detachedMapMarkersLoader");
		final ProgressDialog progressDialog = ProgressDialog.show(this,"",getResources().getString(R.string.loading_locations_dialog), true);
		progressDialog.show();
		
		Thread loadDradalorLocationThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						clearMapMarkers();
						// Centering comes before showMapMarkers because its range is measured from
						// the screen's top-left corner, which depends on the current center.
						centerMap(lat, lon);
						showMapMarkers(lat,lon);
						if (MainService.updatedLocation != null) {
							// The marker uses the passed coordinates, which onPostExecute takes
							// from MainService.updatedLocation when it is set.
							showUserLocation(lat, lon);
						}
						progressDialog.dismiss();
					}
				});		
			}
		});
		loadDradalorLocationThread.start();
	}

	/**
	 * Resets the overlays to just the touch-listening MapOverlay, so touch handling survives every
	 * redraw, and then asks the map to repaint.
	 */
	private void clearMapMarkers() {
		mapView.getOverlays().clear();
		MapOverlay myMapOverlay = new MapOverlay();
		List<Overlay> listOfOverlays = mapView.getOverlays();
		listOfOverlays.clear();
		listOfOverlays.add(myMapOverlay);
        mapView.invalidate();
	}
	
	/**
	 * Overlays are drawn in list order, so adding this after the location markers draws the user
	 * marker above them.
	 */
	private void showUserLocation(double lat, double lon) {
		Drawable drawable = getResources().getDrawable(R.drawable.user_location_marker);
		DradalorLocationItemizedOverlay itemizedoverlay = new DradalorLocationItemizedOverlay(drawable,this);
		// The int cast truncates, e.g. 45.1234567 becomes 45123456.
		GeoPoint point = new GeoPoint((int)(lat*1E6),(int)(lon*1E6));
		OverlayItem overlayitem = new OverlayItem(point, "My Location", "My Location");
		itemizedoverlay.addOverlay(overlayitem);
		mapOverlays.add(itemizedoverlay);
	}
	
	private void centerMap(double lat, double lon) {
		GeoPoint point = new GeoPoint((int)(lat*1E6),(int)(lon*1E6));
		mapView.getController().setCenter(point);
	}
	
	/**
	 * The caller is expected to have centered the map on (lat, lon) and cleared old markers first;
	 * otherwise markers accumulate.
	 */
	private void showMapMarkers(double lat, double lon) {
        showedLocation = new ArrayList<DradalorLocationDescriptor>();
        
		Log.d("dradalor","showMapMarkers: "+lat+";"+lon);
        
        /** Retrieving MapCenter and MapRange (visibility range aroud MapCenter ! */
		if ((lat != 0.0) && (lon != 0.0)) {
			Projection projection = mapView.getProjection();
			
			// The distance from the top-left screen corner to the center is the search radius, so
			// locations just past the screen edges but closer than the corner are also included.
			GeoPoint topLeftPoint = projection.fromPixels(0, 0);
			
			double topLeftLat = (double)topLeftPoint.getLatitudeE6()/1E6;
			double topLeftLon = (double)topLeftPoint.getLongitudeE6()/1E6;
			
			double range = GeoDistance.distance(topLeftLat, topLeftLon, lat, lon);
			
			// Before the async load completes the list may be null or empty, in which case nothing
			// is shown.
			if ((applicationGlobalState != null) && (applicationGlobalState.getDradalorLocationList() != null) && (applicationGlobalState.getDradalorLocationList().size() > 0)) {
				for (DradalorLocationDescriptor location : applicationGlobalState.getDradalorLocationList()) {
					// Coordinates are stored as strings; a non-numeric value makes parseDouble
					// throw.
					double _lat = Double.parseDouble(location.getLat());
					double _lon = Double.parseDouble(location.getLon());
					double _range = GeoDistance.distance(lat, lon, _lat, _lon);
					// Only entries whose visible flag is exactly "y" are shown.
					if ((_range <= range) && (location.getVisible().equals("y"))) {
						if (mapTypeFilters == null) {
							showedLocation.add(location);
						} else {
							if (mapTypeFilters.contains(location.getType())) {
								showedLocation.add(location);
							}
						}		
					}
				}	
			}
		}
		
		// One drawable is shared, but each location gets its own itemized overlay carrying its
		// descriptor.
		Drawable drawable = getResources().getDrawable(R.drawable.minihotspot);
		for (DradalorLocationDescriptor location : showedLocation) {
			double _lat = Double.parseDouble(location.getLat());
			double _lon = Double.parseDouble(location.getLon());
			if ((lat != 0.0) && (lon != 0.0)) {
				DradalorLocationItemizedOverlay itemizedoverlay = new DradalorLocationItemizedOverlay(drawable,this);
				GeoPoint point = new GeoPoint((int)(_lat*1e6),(int)(_lon*1e6));
				OverlayItem overlayitem = new OverlayItem(point, location.getName(), location.getAddress());
				itemizedoverlay.addOverlay(overlayitem);
				itemizedoverlay.setLocationDescriptor(location);
				mapOverlays.add(itemizedoverlay);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * Invisible overlay kept first in the list to catch touch releases on the map.
	 */
	class MapOverlay extends Overlay
    {
        @Override
        public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
            return super.draw(canvas, mapView, shadow, when);
        }
 
        @Override
        public boolean onTouchEvent(MotionEvent e, final MapView mapView) {
        	// Only the finger-up event triggers a redraw, so a drag rebuilds the markers once,
        	// around the center where it ended.
        	if(e.getAction() == android.view.MotionEvent.ACTION_UP)
        	{   
        		Log.d("dradalor","Touch: ACTION_UP");
        		final int zoomLevel = mapView.getZoomLevel();
        		GeoPoint center = mapView.getMapCenter();
        		final double lat = (double)center.getLatitudeE6()/1E6;
        		final double lon = (double)center.getLongitudeE6()/1E6;
        		Log.d("dradalor", "MapTouchEvent: MapCenter: "+lat+";"+lon+" Zoom Level: "+zoomLevel);
        		handler.post(new Runnable() {
					
					@Override
					public void run() {
						clearMapMarkers();
						showMapMarkers(lat,lon);
						if (MainService.updatedLocation != null) {
							showUserLocation(MainService.updatedLocation.getLatitude(), MainService.updatedLocation.getLongitude());
						}
						centerMap(lat, lon);
					}
				});
        	} 
        	// Returns the superclass result, which leaves the event unconsumed so the map keeps
        	// handling panning itself.
        	return super.onTouchEvent(e, mapView);
        }
        
    }
	
	/**
	 * Loads every stored location into GlobalState off the UI thread, then starts the first marker
	 * pass from onPostExecute.
	 */
	private class LoadMapLocationAsyncTask extends AsyncTask<String, Integer, String> {
		private ProgressDialog mProgressDialog = null;
		/**
		 * Written in doInBackground and read in onPostExecute to decide between an error toast and
		 * drawing markers.
		 */
		private boolean errorReadingLocationFile = false;
	
		@Override
		protected void onPreExecute() {
			Log.d("babelten-engine", "LoadMapLocationAsyncTask: onPreExecute");
			mProgressDialog = new ProgressDialog(mContext);			
			mProgressDialog.setMessage(getResources().getString(R.string.loading_map_pois));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.show();
			super.onPreExecute();
		}
	
		@Override
		protected void onProgressUpdate(Integer... values) {		
			if (mProgressDialog != null) {
				if ((values != null) && (values.length == 2)) {
					if (values[0] == 0) {
						mProgressDialog.setMessage(getResources().getString(R.string.init_locations_dialog));
						mProgressDialog.setIndeterminate(false);
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mProgressDialog.setMax(100);		
					} else {
						double value = 100*((double)values[0]/(double)values[1]);
						mProgressDialog.setProgress((int)value);
					}
				}
			}
			super.onProgressUpdate(values);
		}
		
		@Override
		protected String doInBackground(String... param) {
			Log.d("babelten-engine", "LoadMapLocationAsyncTask: doInBackground");
			/* Loading the stored locations into the application global state */
			try {	
					DradalorLocationDataSource datasource = new DradalorLocationDataSource(mContext);
					datasource.open();
					
					// The descriptors are copied into a new ArrayList before being stored in the
					// application-wide state.
					ArrayList<DradalorLocationDescriptor> arrayLocationList = new ArrayList<DradalorLocationDescriptor>(datasource.getAllDradalorLocationDescriptors()); 
					GlobalState globalState = (GlobalState) getApplication();
					globalState.setDradalorLocationList(arrayLocationList);
					
					datasource.close();
					errorReadingLocationFile = false;
		    }
		    catch (Exception e) 
		    {
		        Log.e("dradalor", "LoadMapLocationAsyncTask ---> " + e.getLocalizedMessage());
		        errorReadingLocationFile = true;
		    }
		        
			return null;
			
		}
	
		@Override
		protected void onPostExecute(String result) {
			Log.d("babelten-engine", "LoadMapLocationAsyncTask: onPostExecute");
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			if (errorReadingLocationFile) {
				Log.e("babelten-engine", "LoadMapLocationAsyncTask: Error Loading Locations !");
				Toast toast = Toast.makeText(getApplicationContext(), "Error Loading Locations ...", Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Log.d("babelten-engine", "LoadMapLocationAsyncTask: loading markers ...");
				if (MainService.updatedLocation != null) {
					detachedMapMarkersLoader(MainService.updatedLocation.getLatitude(),MainService.updatedLocation.getLongitude());
				} else {
					// With no known user position, markers are drawn around this fixed point and
					// the user is told by a toast.
					detachedMapMarkersLoader(44.802058,10.32938);
					Toast toast = Toast.makeText(getApplicationContext(), "Your location is temporally unavailable !", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing MainActivity in the task
	 * instead of stacking a new one.
	 */
	public class BackToMainAction extends ActionBar.AbstractAction {
		public BackToMainAction() {
			super(R.drawable.home);
		}

		@Override
		public void performAction(View view) {
			Intent intent = new Intent(DradalorLocationMapViewActivity.this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	/**
	 * Opens the location list with the same clear-top behaviour as the home action.
	 */
	public class BackToLocationListAction extends ActionBar.AbstractAction {
		public BackToLocationListAction() {
			super(R.drawable.list_icon);
		}

		@Override
		public void performAction(View view) {
			Intent intent = new Intent(DradalorLocationMapViewActivity.this, DradalorLocationListViewActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	public class CenterUserLocationAction extends ActionBar.AbstractAction {
		public CenterUserLocationAction() {
			super(R.drawable.user_icon);
		}

		@Override
		public void performAction(View view) {
			// Does nothing while no user location is known; otherwise it centers before
			// showMapMarkers so the range is measured around the user.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (MainService.updatedLocation != null) {
						double lat = MainService.updatedLocation.getLatitude();
						double lon = MainService.updatedLocation.getLongitude();
						clearMapMarkers();
						centerMap(lat,lon);
						showMapMarkers(lat,lon);
						showUserLocation(lat,lon);
					}
				}
			});
		}
	}
	
	public class MapFilterAction extends ActionBar.AbstractAction {
		public MapFilterAction() {
			super(R.drawable.list_icon);
		}

		@Override
		public void performAction(View view) {
			final Dialog dialog = new Dialog(mContext,R.style.myBackgroundStyle);  
			dialog.setContentView(R.layout.map_filter_dialog);  
	    	dialog.setTitle("WiFi Location Filter");
	    	
	    	// Each insert goes at index 0, so the list ends up reversed: the port and airport
	    	// entry first and "all locations" last.
	    	ArrayList<String> locationTypeList = new ArrayList<String>();
			locationTypeList.add(0, getString(R.string.all_locations));
			locationTypeList.add(0, getString(R.string.location_culture_institution));
			locationTypeList.add(0, getString(R.string.location_public_areas));
			locationTypeList.add(0, getString(R.string.location_hotel_resort_campings));
			locationTypeList.add(0, getString(R.string.location_port_airport));
	    	
        	final MapFilterListAdapter mapFilterListAdapter = new MapFilterListAdapter(mContext, R.layout.map_filter_list_item,locationTypeList); 
      
        	ListView listView = (ListView) dialog.findViewById(R.id.mapFilterList);   
        	listView.setAdapter(mapFilterListAdapter);
        	
        	Button showFilteredMapButton = (Button)dialog.findViewById(R.id.showFilteredMapButton);
        	showFilteredMapButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Log.d("dradalor","MapFilter: Updating Map according to user filter ...");
					
					mapTypeFilters = mapFilterListAdapter.getActiveMapFilterList();
					
					// Checking "all locations" together with anything else removes the type
					// filter.
					if (mapTypeFilters.contains(getString(R.string.all_locations))) {
						mapTypeFilters = null;
					}
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							double lat;
							double lon;
							
							// Markers are measured around the user position when known, otherwise
							// around the current map center; the map itself is not re-centered
							// here.
							if (MainService.updatedLocation != null) {
								lat = MainService.updatedLocation.getLatitude();
								lon = MainService.updatedLocation.getLongitude();
							} else {
								GeoPoint center = mapView.getMapCenter();
								lat = (double)center.getLatitudeE6()/1E6;
								lon = (double)center.getLongitudeE6()/1E6;
							}
							clearMapMarkers();
							showMapMarkers(lat,lon);
							if (MainService.updatedLocation != null) {
								showUserLocation(lat, lon);
							}
						}
					});	
					// The dialog closes right away; the posted redraw runs afterwards on the UI
					// thread.
					dialog.dismiss();
				}
			});
        	
			dialog.show();
		}
	}
	
}
