/*
 * Renders the list of location types, each row an icon and the type name, reusing a recycled row
 * view when the list supplies one. The icon is chosen by comparing the row's text against a fixed
 * set of type names, falling back to a default picture.
 */
package biz.dradalor.babelten;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DradalorLocationListElementAdapter extends ArrayAdapter<String> {

	/**
	 * Snapshot of the list taken at construction; row text is read from it, not from the adapter's
	 * own backing list.
	 */
	private ArrayList <String> typeList = null;
	private Context mContext = null;
	
	public DradalorLocationListElementAdapter(Context context, int textViewResourceId,
			List<String> objects) {
		super(context, textViewResourceId, objects);
		typeList = new ArrayList<String>(objects);
		mContext = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
       
		View v = convertView;
       
        if (v == null) {
        	// Inflates a fresh row only when no recycled view is given; with a null parent, the
        	// root layout parameters from the XML are not applied.
        	LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.location_list_item, null);            
        }
        
        String locationType = typeList.get(position);
        
        // A null entry leaves the row as it was inflated or recycled, so a reused view would keep
        // showing its previous type.
        if (locationType != null) {
        	// Starts with the default icon, and each check below can replace it. The comparisons
        	// are exact and case-sensitive, so "Hotel" gets the hotel icon while "hotel" keeps the
        	// default.
        	Drawable drawable = mContext.getResources().getDrawable(R.drawable.dradalor_default);
        	
        	// The all-locations label comes from resources, matching the entry
        	// DradalorLocationListViewActivity inserts at the top of the list.
        	if (locationType.equals(mContext.getString(R.string.all_locations))) {
        		drawable = mContext.getResources().getDrawable(R.drawable.dradalor_all);
        	}
        	
        	if (locationType.equals("Camping")) {
        		drawable = mContext.getResources().getDrawable(R.drawable.dradalor_camping);
        	}
        	if (locationType.equals("Convention Center")) {
        		drawable = mContext.getResources().getDrawable(R.drawable.dradalor_convention);
        	}
        	if (locationType.equals("Hotel")) {
        		drawable = mContext.getResources().getDrawable(R.drawable.dradalor_hotel);
        	}
        	if (locationType.equals("Library")) {
        		drawable = mContext.getResources().getDrawable(R.drawable.dradalor_library);
        	}
        	if (locationType.equals("Port")) {
        		drawable = mContext.getResources().getDrawable(R.drawable.dradalor_port);
        	}
        	if (locationType.equals("Service Station")) {
        		drawable = mContext.getResources().getDrawable(R.drawable.dradalor_service_station);
        	}
        	if (locationType.equals("Shopping Center")) {
        		drawable = mContext.getResources().getDrawable(R.drawable.dradalor_shopping);
        	}
        	if (locationType.equals("Urban Areas")) {
        		drawable = mContext.getResources().getDrawable(R.drawable.dradalor_urban);
        	} 
        	
        	ImageView locationTypeImage = (ImageView)v.findViewById(R.id.locationTypeImage);
        	locationTypeImage.setImageDrawable(drawable);
        	TextView locationTypeTextView = (TextView)v.findViewById(R.id.locationTypeText);
        	locationTypeTextView.setText(locationType);          
        }
        
        return v;
	}
}
