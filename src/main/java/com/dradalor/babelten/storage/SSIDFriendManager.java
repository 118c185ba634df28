/*
 * Saves and loads a list of SSIDDescriptor entries as a JSON array in an app-private file,
 * friendSSID.cfg unless setOutputFileName changes it. writeSSIDList serializes the list with Gson
 * and overwrites the file, and readSSIDList parses it back into a new list. Both use the Context
 * set by the constructor or setContext, so that context must not be null.
 */
package com.dradalor.babelten.storage;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

public class SSIDFriendManager 
{
	private String outputFileName = "friendSSID.cfg" ; 
	private Context context = null ;
	
	public SSIDFriendManager(Context context)
	{
		this.context = context ;
	}
	
	public ArrayList<SSIDDescriptor> readSSIDList() throws FileNotFoundException, IOException
    {
    	StringBuffer strContent = new StringBuffer("");
    	
		// Throws FileNotFoundException when nothing has been written under this name yet.
		FileInputStream fis = context.openFileInput(outputFileName);
		// The file is UTF-8, as writeSSIDList writes it, so a name beyond ASCII reads back whole.
		InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
	    	    
		int ch;
	    while( (ch = isr.read()) != -1) {
	    	strContent.append((char)ch);
	    }
	    isr.close();
	    
	    Gson gson = new Gson();
	    Type collectionType = new TypeToken<Collection<SSIDDescriptor>>(){}.getType();
	    Collection<SSIDDescriptor> ssidList = gson.fromJson(strContent.toString(), collectionType);
	    // Gson returns null for an empty file, which becomes an empty list here.
	    return (ssidList != null) ? new ArrayList<SSIDDescriptor>(ssidList) : new ArrayList<SSIDDescriptor>() ;
    }
    
	public void writeSSIDList(ArrayList<SSIDDescriptor> ssidList) throws FileNotFoundException, IOException
	{  
	    Gson gson = new Gson();
	    Type collectionType = new TypeToken<Collection<SSIDDescriptor>>(){}.getType();
	    // Gson writes the field names ssid, bssid and type as JSON keys, so renaming those fields
	    // makes older files lose those values on read.
	    String ssidListJson = gson.toJson(ssidList, collectionType);
	    // MODE_PRIVATE replaces any earlier content rather than appending to it.
	    FileOutputStream fos = context.openFileOutput(outputFileName, Context.MODE_PRIVATE);
		try {
			fos.write(ssidListJson.getBytes("UTF-8"));
		} finally {
			fos.close();
		}
	}
    
	
	public String getOutputFileName() {
		return outputFileName;
	}

	public void setOutputFileName(String outputFileName) {
		this.outputFileName = outputFileName;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
