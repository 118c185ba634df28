/*
 * Adapts a list of location-category names into rows, each pairing a category icon with a
 * checkbox, and keeps a shared list of the categories the user has ticked. Rows are inflated or
 * reused in getView, which picks the icon by matching the name against string resources and
 * restores the tick from the active list. Each checkbox listener then adds or removes that
 * category, and the concrete location types tied to it, in the same active list that
 * getActiveMapFilterList exposes.
 */
package biz.dradalor.babelten;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class MapFilterListAdapter extends ArrayAdapter<String>{
	
	private ArrayList<String> mapFilterList = null;
	/**
	 * Holds ticked category names plus the location-type names they expand to; it starts empty, so
	 * every row begins unchecked.
	 */
	private ArrayList<String> activeMapFilterList = null;
	private Context mContext = null;

	public MapFilterListAdapter(Context context, int textViewResourceId,
			List<String> objects) {
		super(context, textViewResourceId, objects);
		
		// getView reads rows from this copy, so setMapFilterList changes what each position shows.
		this.mapFilterList = new ArrayList<String>(objects);
		this.mContext = context;
		this.activeMapFilterList = new ArrayList<String>();
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;

		// A recycled row already holds both child views, so inflation runs only when no view is
		// passed in.
		if (v == null) {

			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.map_filter_list_item, null);

		}

		// Get item
		final String mapTypeFilter = mapFilterList.get(position);

		if (mapTypeFilter != null) {
			
			Drawable draw = mContext.getResources().getDrawable(R.drawable.dradalor_default);
			
			// The checks are independent, not else-if, so a name matching none of the resources
			// keeps the default icon.
			if (mapTypeFilter.equals(mContext.getString(R.string.all_locations)))
				draw = mContext.getResources().getDrawable(R.drawable.dradalor_all);
			
			if (mapTypeFilter.equals(mContext.getString(R.string.location_culture_institution)))
				draw = mContext.getResources().getDrawable(R.drawable.dradalor_library);
			
			if (mapTypeFilter.equals(mContext.getString(R.string.location_public_areas)))
				draw = mContext.getResources().getDrawable(R.drawable.dradalor_convention);
			
			if (mapTypeFilter.equals(mContext.getString(R.string.location_hotel_resort_campings)))
				draw = mContext.getResources().getDrawable(R.drawable.dradalor_hotel);
			
			if (mapTypeFilter.equals(mContext.getString(R.string.location_port_airport)))
				draw = mContext.getResources().getDrawable(R.drawable.dradalor_airport);
			
			ImageView locationTypeImage = (ImageView) v.findViewById(R.id.mapFilterImageView);
			locationTypeImage.setImageDrawable(draw);

			CheckBox checkBox = ((CheckBox) v.findViewById(R.id.mapFilterElementCheckBox));
			checkBox.setText(mapTypeFilter);
			
			// The tick is restored from the active list on every bind, because a recycled row
			// still shows its previous item's state.
			if(activeMapFilterList.contains(mapTypeFilter))
					checkBox.setChecked(true);
			else
					checkBox.setChecked(false);
					
			
			checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

				// Each filter category is kept in the active list with the location types it maps to
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					
					// The checkbox text was set to the row's category name, so it names the
					// category this change belongs to.
					String type = (String)buttonView.getText();
					
					// The contains guard stops a repeated check event from adding the category and
					// its types a second time; e.g. ticking the hotel category adds it, "Hotel"
					// and "Camping", three entries in all.
					if (isChecked && !activeMapFilterList.contains(type)) {
						
						activeMapFilterList.add(type);
					
						if (type.equals(mContext.getString(R.string.location_culture_institution))) {
							activeMapFilterList.add("Library");
							activeMapFilterList.add("Convention Center");
							activeMapFilterList.add("Urban Areas");
						}
						
						if (type.equals(mContext.getString(R.string.location_public_areas))) {
							activeMapFilterList.add("Shopping Center");
							activeMapFilterList.add("Service Station");
						}
						
						if (type.equals(mContext.getString(R.string.location_hotel_resort_campings))) {
							activeMapFilterList.add("Hotel");
							activeMapFilterList.add("Camping");
							
						}
						
						if (type.equals(mContext.getString(R.string.location_port_airport))) {
							activeMapFilterList.add("Port");
						}

					}

					if (!isChecked)	{
						
						// ArrayList.remove(Object) drops only the first equal entry and does
						// nothing when the name is absent.
						activeMapFilterList.remove(type);
						
						if (type.equals(mContext.getString(R.string.location_culture_institution))) {
							activeMapFilterList.remove("Library");
							activeMapFilterList.remove("Convention Center");
							activeMapFilterList.remove("Urban Areas");
						}
						
						if (type.equals(mContext.getString(R.string.location_public_areas))) {
							activeMapFilterList.remove("Shopping Center");
							activeMapFilterList.remove("Service Station");
						}
						
						if (type.equals(mContext.getString(R.string.location_hotel_resort_campings))) {
							activeMapFilterList.remove("Hotel");
							activeMapFilterList.remove("Camping");
							
						}
						
						if (type.equals(mContext.getString(R.string.location_port_airport))) {
							activeMapFilterList.remove("Port");
						}
							
					}
				
				}
			});

		}

	return v;
	
	}
	
	public Context getmContext() {
		return mContext;
	}

	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	public ArrayList<String> getMapFilterList() {
		return mapFilterList;
	}

	public void setMapFilterList(ArrayList<String> mapFilterList) {
		this.mapFilterList = mapFilterList;
	}
	
	/**
	 * Returns the live list rather than a copy, so callers see every later tick and untick.
	 */
	public ArrayList<String> getActiveMapFilterList() {
		return activeMapFilterList;
	}
	
}
