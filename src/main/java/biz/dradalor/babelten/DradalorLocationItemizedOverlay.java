/*
 * Holds map markers and, when one is tapped, opens DradalorLocationInfoActivity for the location
 * set through setLocationDescriptor. addOverlay calls populate, so the base class re-reads the
 * items through size and createItem. The tap handler builds its extras from that descriptor and
 * from the position stored in MainService.updatedLocation.
 */
package biz.dradalor.babelten;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.dradalor.babelten.MainService;
import com.dradalor.babelten.storage.DradalorLocationDescriptor;

import java.util.ArrayList;

public class DradalorLocationItemizedOverlay extends ItemizedOverlay {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Context mContext = null;
	private DradalorLocationDescriptor locationDescr = null;

	public DradalorLocationItemizedOverlay(Drawable defaultMarker, Context context) {
		// boundCenterBottom anchors each marker image at its bottom-center, so the image's tip
		// sits on the point.
		super(boundCenterBottom(defaultMarker));
		
		mContext = context;
	}

	public int size() {
		return mOverlays.size();
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		// populate must run after each change so the ItemizedOverlay base sees the new item;
		// without it the marker is not drawn.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}
	
	@Override
	protected boolean onTap(int index) {
		// Without a descriptor nothing is opened, yet the tap is still reported as handled; every
		// item in this overlay opens the same descriptor whatever its index.
		if (locationDescr != null) {
			Intent intent = new Intent(mContext, DradalorLocationInfoActivity.class);
			if (intent != null) {
				String startAddress = "";
				if (MainService.updatedLocation != null) {
					// The start is formatted as "lat,lon", e.g. "45.1,9.2". It stays empty when no
					// position is known, which disables the directions button in the info screen.
					startAddress = ""+MainService.updatedLocation.getLatitude()+","+MainService.updatedLocation.getLongitude();
					intent.putExtra("userLat", MainService.updatedLocation.getLatitude());
					intent.putExtra("userLon", MainService.updatedLocation.getLongitude());
				}
				intent.putExtra("name", locationDescr.getName());
				intent.putExtra("address", locationDescr.getAddress());
				intent.putExtra("startAddress", startAddress);
				intent.putExtra("destAddress", ""+locationDescr.getLat()+","+locationDescr.getLon());
				intent.putExtra("image", locationDescr.getImage());
				intent.putExtra("url", locationDescr.getSito());
				intent.putExtra("latString", locationDescr.getLat());
				intent.putExtra("lonString", locationDescr.getLon());
				mContext.startActivity(intent);
			}
		}
	return true;
	}

	public void setLocationDescriptor(DradalorLocationDescriptor locationDescr) {
		this.locationDescr = locationDescr;		
	}

}
