/*
 * Application-wide holder for the list of location descriptors, shared by any component that
 * reaches the application object. It is null until set, and the getter returns the stored list
 * itself.
 */
package biz.dradalor.babelten;

import android.app.Application;

import com.dradalor.babelten.storage.DradalorLocationDescriptor;

import java.util.ArrayList;

public class GlobalState extends Application {
	private ArrayList<DradalorLocationDescriptor> dradalorLocationList = null;

	public ArrayList<DradalorLocationDescriptor> getDradalorLocationList() {
		return dradalorLocationList;
	}
	
	public void setDradalorLocationList(ArrayList<DradalorLocationDescriptor> dradalorLocationList) {
		this.dradalorLocationList = dradalorLocationList;
	}
	
	
}
