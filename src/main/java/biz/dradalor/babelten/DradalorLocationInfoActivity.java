/*
 * Shows one location's name and address, a directions button and a map with the location's marker
 * and, when known, the user's position. Everything comes from intent extras, as put by
 * DradalorLocationItemizedOverlay.onTap. onCreate reads them, fills the views and rebuilds the map
 * overlays from scratch. The action bar's home action goes through dismissMainView, which finishes
 * the activity.
 */
package biz.dradalor.babelten;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.markupartist.android.widget.ActionBar;

import java.util.List;

public class DradalorLocationInfoActivity extends MapActivity {

	/**
	 * Home action that returns to the previous map by finishing this activity rather than starting
	 * a new one.
	 */
	public class BackToMapViewAction extends ActionBar.AbstractAction {

		public BackToMapViewAction() {
			super(R.drawable.map_icon_3);
		}

		@Override
		public void performAction(View view) {

			dismissMainView();			
		}

	}

	private Handler handler = new Handler();
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_info);
        
        // Set Custom Action Bar
        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setTitle(getString(R.string.loc_detail_title));
        actionBar.setHomeAction(new BackToMapViewAction());
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        // Retrieve Location Data from Intent
        final String name = getIntent().getStringExtra("name");
        final String address = getIntent().getStringExtra("address");
        final String startAddress = getIntent().getStringExtra("startAddress");
        final String destAddress = getIntent().getStringExtra("destAddress");
        getIntent().getStringExtra("image");
        getIntent().getStringExtra("url");
        
        TextView nameTextView = (TextView)findViewById(R.id.nameTextView);
        TextView addressTextView = (TextView)findViewById(R.id.addressTextView);
        TextView urlTextView = (TextView)findViewById(R.id.webSiteTextView);
        
        nameTextView.setText(name);
        addressTextView.setText(address);
        
		Log.d("dradalor","Start Address: "+startAddress);
		Log.d("dradalor","Dest  Address: "+destAddress);
		
        // Workaround to make the link not clickable: it hides the link !
        urlTextView.setText("");
        
        Button directionsButton = (Button)findViewById(R.id.directionsButton);
        directionsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both addresses are "lat,lon" strings inserted as they are, e.g. start 45.1,9.2
				// and destination 45.4,9.3 give saddr=45.1,9.2&daddr=45.4,9.3; the ACTION_VIEW
				// intent lets the system pick an app to show it.
				String uri = "http://maps.google.com/maps?saddr=" +
						startAddress + "&daddr=" + destAddress;

				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));		
				startActivity(intent);
			}
        });
        
        // Disable Directions Button when Start Location is Undefined 
        if ((startAddress == null) || (startAddress.length() == 0)) {
        	// onTap sends an empty string, not null, when no user location is known, so the length
        	// check is what catches that case.
        	directionsButton.setEnabled(false);
        }
        
        MapView mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        List<Overlay> mapOverlays = mapView.getOverlays();
		// Clearing first limits the map to the markers added below, even if the map view already
		// holds overlays.
		mapOverlays.clear();
		
		// Retrieve Location from Intent
        final String latString = getIntent().getStringExtra("latString");
        final String lonString = getIntent().getStringExtra("lonString");
		// Both strings must be present and numeric: parseDouble throws on null or malformed text,
		// which ends onCreate.
		final double lat = Double.parseDouble(latString);
		final double lon = Double.parseDouble(lonString);
		// Missing user coordinates default to 0, which the check below treats as unknown.
		final double userLat = getIntent().getDoubleExtra("userLat",0);
		final double userLon = getIntent().getDoubleExtra("userLon",0);
		
		// Both coordinates must be nonzero, so a fix lying exactly on the equator or the prime
		// meridian is also treated as unknown and gets no marker.
		if ((userLat != 0) && (userLon != 0)) {
			Log.d("dradalor","Updated Location: "+userLat+";"+userLon);
	        Drawable drawable = this.getResources().getDrawable(R.drawable.user_location_marker);
	        DradalorLocationItemizedOverlay itemizedoverlay = new DradalorLocationItemizedOverlay(drawable,this);        
	        // GeoPoint takes integer microdegrees and the cast truncates, e.g. 45.4642035 becomes
	        // 45464203.
	        GeoPoint point = new GeoPoint((int) (userLat * 1000000),
					(int) (userLon * 1000000));
			OverlayItem overlayitem = new OverlayItem(point, "My Location", "My Location");
			itemizedoverlay.addOverlay(overlayitem);
	        mapOverlays.add(itemizedoverlay);
		} else {
			Log.d("dradalor","Updated Location: NULL");
		}
		
        // The location marker goes in its own overlay, added after the user marker; no location
        // descriptor is set on either overlay, so tapping a marker here opens nothing.
        Drawable drawable = this.getResources().getDrawable(R.drawable.minihotspot);
        DradalorLocationItemizedOverlay itemizedoverlay = new DradalorLocationItemizedOverlay(drawable,this);        
        GeoPoint point = new GeoPoint((int) (lat *  1000000),
				(int) (lon * 1000000));
		OverlayItem overlayitem = new OverlayItem(point, name, address);
        itemizedoverlay.addOverlay(overlayitem);
        mapOverlays.add(itemizedoverlay);
		// Centers the map on the location rather than on the user.
		mapView.getController().setCenter(point);
		mapView.refreshDrawableState();
        
	}
	
	public void dismissMainView() {
		finish();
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
		// No route is drawn on this map, and the map framework is told so.
		return false;
	}
	
	


}
