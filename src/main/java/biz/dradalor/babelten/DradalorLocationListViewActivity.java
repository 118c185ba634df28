/*
 * Lists the location types stored in the local data source, headed by an all-locations entry, and
 * opens DradalorLocationMapViewActivity for the chosen type. The data source is opened in onCreate
 * to read the types, then closed in onPause and reopened in onResume.
 */
package biz.dradalor.babelten;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.dradalor.babelten.storage.DradalorLocationDataSource;
import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

public class DradalorLocationListViewActivity extends ListActivity {

	private DradalorLocationDataSource datasource;
	private Handler handler = new Handler();
	private ArrayList<String> typeList = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_list);
        
		Log.d("dradalor","DradalorLocationListViewActivity: onCreate() called !");
		
		// Set Custom Action Bar
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(getString(R.string.location_list_title));
		actionBar.setHomeAction(new BackToMainAction());
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		datasource = new DradalorLocationDataSource(this);
		datasource.open();
		typeList = datasource.getLocationTypes();
		for (String type: typeList) {
			Log.d("dradalor","DradalorLocationListViewActivity: Location Type: "+type);
		}
		
		// Inserted at index 0 of the same list later given to the adapter, so list positions and
		// typeList indexes stay aligned; e.g. with stored types Hotel and Port, position 2 is
		// Port.
		typeList.add(0,getResources().getString(R.string.all_locations));
				
		updateLocationListView(typeList);
    }
	
	@Override
	protected void onResume() {
		datasource.open();
		super.onResume();
	}

	@Override
	protected void onPause() {
		datasource.close();
		super.onPause();
	}
	
	public class BackToMainAction extends ActionBar.AbstractAction {

		public BackToMainAction() {
			super(R.drawable.home);
		}

		@Override
		public void performAction(View view) {
			// With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, the activities
			// above it are closed instead of a further copy being stacked on top.
			Intent intent = new Intent(DradalorLocationListViewActivity.this,
											MainActivity.class);
			// Clear Activity Stack before Starting MainActivity
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);	
		}	
	}
	
	public void updateLocationListView(List<String> values) {

		DradalorLocationListElementAdapter adapter = new DradalorLocationListElementAdapter(getApplicationContext(),R.layout.location_list_item,values);
		setListAdapter(adapter);	
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Log.d("dradalor","Location List onListItemClick: "+position+" Value: "+typeList.get(position));
		
		Intent intent = new Intent(DradalorLocationListViewActivity.this,
				DradalorLocationMapViewActivity.class);
		// The type label itself is passed, so position 0 sends the all-locations string from
		// resources.
		intent.putExtra("type", typeList.get(position));

    	startActivity(intent);	
		
		
		
	}
	
		
	
}
