/*
 * Shows saved Wi-Fi configurations as a list of checkboxes and tracks which networks the user
 * marks as friends. The constructor copies the configurations and loads the stored friend list
 * once. Each row's checkbox then reflects and edits that in-memory list, which callers read back
 * through getSsidFriendList. Nothing in this class writes the list back to storage.
 */
package biz.dradalor.babelten;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dradalor.babelten.storage.SSIDDescriptor;
import com.dradalor.babelten.storage.SSIDFriendManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SSIDListAdapter extends ArrayAdapter<WifiConfiguration> {

	/**
	 * getView indexes this copy by position, not the adapter's own item list.
	 */
	private ArrayList<WifiConfiguration> wifiList = null;
	/**
	 * Friend SSIDs, matched by SSIDDescriptor equality; entries created here are always of type
	 * OTHER_SSID.
	 */
	private ArrayList<SSIDDescriptor> ssidFriendList = null;
	private Context mContext = null;

	public SSIDListAdapter(Context context, int textViewResourceId, List<WifiConfiguration> objects) {
		super(context, textViewResourceId, objects);
		
		this.wifiList = new ArrayList<WifiConfiguration>(objects);
		mContext = context;
		
		SSIDFriendManager ssidFriendManager = new SSIDFriendManager(mContext);
		// A missing or unreadable friend file is not fatal: both failures fall back to an empty
		// list, so every checkbox starts unchecked.
		try {
			this.ssidFriendList = ssidFriendManager.readSSIDList();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			this.ssidFriendList = new ArrayList<SSIDDescriptor>();
		} catch (IOException e) {
			e.printStackTrace();
			this.ssidFriendList = new ArrayList<SSIDDescriptor>();
		}
		
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Reuse the recycled row when one is given; otherwise inflate a new one.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.ssid_list_item, null);
		}
		WifiConfiguration wifiConfiguration = wifiList.get(position);
		if (wifiConfiguration != null) {
			CheckBox cb = (CheckBox) v.findViewById(R.id.ssidElementCheckBox);
			// Strips every double quote, so a stored "Home" becomes Home, and both the label and
			// the friend lookup use that bare name.
			String ssid = wifiConfiguration.SSID.replace("\"", "");
			cb.setText(ssid);
			
			SSIDDescriptor ssidDescr = new SSIDDescriptor(ssid, SSIDDescriptor.OTHER_SSID);
			// The checked state comes from membership in the friend list, tested with a fresh
			// descriptor built from the bare name.
			if (ssidFriendList.contains(ssidDescr)) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}

			// Toggling only adds or removes the name in memory, and the contains checks keep the
			// list free of duplicates. On a recycled row the previous listener still fires on
			// setChecked above, but the new state already matches the list, so it changes nothing.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SSIDDescriptor ssidDescr = new SSIDDescriptor((String) buttonView.getText(), SSIDDescriptor.OTHER_SSID);
					if (isChecked && !ssidFriendList.contains(ssidDescr)) {
						ssidFriendList.add(ssidDescr);
					}
					if (!isChecked && ssidFriendList.contains(ssidDescr)) {
						ssidFriendList.remove(ssidDescr);
					}
				}
			});
		}
		return v;
	}

	public ArrayList<WifiConfiguration> getWifiList() {
		return wifiList;
	}

	public void setWifiList(ArrayList<WifiConfiguration> wifiList) {
		this.wifiList = wifiList;
	}

	public Context getmContext() {
		return mContext;
	}

	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	public ArrayList<SSIDDescriptor> getSsidFriendList() {
		return ssidFriendList;
	}

	public void setSsidFriendList(ArrayList<SSIDDescriptor> ssidFriendList) {
		this.ssidFriendList = ssidFriendList;
	}

}
