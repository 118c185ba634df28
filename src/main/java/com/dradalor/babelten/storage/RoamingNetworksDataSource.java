/*
 * Stores roaming network entries in the roaming table of roaming.db and turns them back into
 * RoamingPartnerSSIDDescriptor objects. open() must run before the other methods because they all
 * use the database field it sets, and close() releases that connection. Inserts name every column.
 * The SSID lookup uses SELECT *, and the full listing uses allColumns sorted by type. Both reads
 * go through cursorToRoamingNetworkDescriptor, which works because both column orders equal the
 * CREATE TABLE order.
 */
package com.dradalor.babelten.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RoamingNetworksDataSource 
{
	
	// Database fields
	private SQLiteDatabase database;
	/**
	 * Opens and closes roaming.db; open() and close() both go through it.
	 */
	private RoamingNetworksOpenHelper dbHelper;
	// internalId first, so the column indices match cursorToRoamingNetworkDescriptor
	private String[] allColumns = {
			 RoamingNetworksOpenHelper.INTERNAL_ID_COL,
			 RoamingNetworksOpenHelper.TYPE_COL,
			 RoamingNetworksOpenHelper.SSID_COL,
			 RoamingNetworksOpenHelper.LOGIN_TYPE_COL,
			 RoamingNetworksOpenHelper.KEY_COL,
			 RoamingNetworksOpenHelper.REALM_COL,
			 RoamingNetworksOpenHelper.ROAMING_PROVIDER,
			 RoamingNetworksOpenHelper.LATITUDE,
			 RoamingNetworksOpenHelper.LONGITUDE
	};

	public RoamingNetworksDataSource(Context context) {
		dbHelper = new RoamingNetworksOpenHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}


	/**
	 * The COUNT query returns exactly one row, so the loop takes that one value; an empty table
	 * gives 0.
	 */
	public int getRoamingNetworksCount() {
		int count = 0 ;
		String countQuery = "SELECT COUNT(" +
				RoamingNetworksOpenHelper.INTERNAL_ID_COL + ") FROM " + 
				RoamingNetworksOpenHelper.ROAMING_TABLE_NAME ;
		Cursor cursor = database.rawQuery(countQuery, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			count = cursor.getInt(0);
			cursor.moveToNext();
		}
		cursor.close();
		return count;
	}
	  
	  ///////////////////////////////////////////////////////////////////////////////////
	  //          RoamingPartnerSSIDDescriptor objects helper methods
	  ///////////////////////////////////////////////////////////////////////////////////
	  
	  public long createRoamingNetworkRecord(RoamingPartnerSSIDDescriptor roamingNetwork) 
	  {
			// Holds -1 until insert succeeds, so an error code or a caught exception both return
			// -1, and each is only logged.
			long retValue = -1 ;
		    ContentValues values = new ContentValues();
		    // NULL here lets SQLite assign the AUTOINCREMENT key, so the same ssid can be inserted
		    // more than once.
		    values.putNull(RoamingNetworksOpenHelper.INTERNAL_ID_COL);
		    values.put(RoamingNetworksOpenHelper.TYPE_COL, roamingNetwork.getType());
		    values.put(RoamingNetworksOpenHelper.SSID_COL, roamingNetwork.getSsid());
		    values.put(RoamingNetworksOpenHelper.LOGIN_TYPE_COL, roamingNetwork.getLoginType());
		    values.put(RoamingNetworksOpenHelper.KEY_COL, roamingNetwork.getKey());
		    values.put(RoamingNetworksOpenHelper.REALM_COL, roamingNetwork.getRealm());
		    values.put(RoamingNetworksOpenHelper.ROAMING_PROVIDER, roamingNetwork.getRoamingProvider());
		    values.put(RoamingNetworksOpenHelper.LATITUDE, roamingNetwork.getLat());
		    values.put(RoamingNetworksOpenHelper.LONGITUDE, roamingNetwork.getLng());
		     
		    try
		    {
		    	retValue = database.insert(RoamingNetworksOpenHelper.ROAMING_TABLE_NAME, null, values);
		    	if(retValue == -1)
		    	{
		    		Log.e("babelten-engine", "Error Adding New Roaming Network !: " + retValue);
		    	}
		    }
		    catch(Exception ex)
		    {
		    	Log.e("babelten-engine", "Error Adding New Roaming Network !: " + ex.getLocalizedMessage());
		    }
		    return retValue ;
		  }
	  
	  /**
	   * Clears every row in one statement; no other method here removes roaming rows.
	   */
	  public void deleteAllRoamingNetworks()
	  {
		  database.delete(RoamingNetworksOpenHelper.ROAMING_TABLE_NAME, 
				  null, null);
	  }
	  
	  /**
	   * True when at least one row carries this exact SSID; a null ssidString cannot be bound and,
	   * like any exception, is logged and gives false.
	   */
	  public boolean isRoamingLocation(String ssidString)
	  {
		  boolean result = true ;
		  try
		    {
		    	String countQuery = "SELECT DISTINCT " + RoamingNetworksOpenHelper.SSID_COL + 
		    			" FROM " + RoamingNetworksOpenHelper.ROAMING_TABLE_NAME + 
		    			" WHERE " + RoamingNetworksOpenHelper.SSID_COL + "= ?" ;
		    	String[] args = {ssidString};
		    	Cursor cursor = database.rawQuery(countQuery, args);
		    	int resultCount = cursor.getCount();
		    	cursor.close();
		    	if (resultCount <= 0)
		    	{
		    		result = false ;
		    	}
		    }
		    catch(Exception ex)
		    {
		    	result = false ;
		    	Log.e("babelten-engine", "Exception checking isRoamingLocation(" 
		    			+ ssidString+ "): " + ex.getLocalizedMessage());
		    }
		  return result ;
	  }
	  
	    /**
	     * Returns the first matching row, or null when none matches; with duplicate SSIDs the
	     * first row SQLite returns wins, since no ORDER BY is given.
	     */
	    public RoamingPartnerSSIDDescriptor getRoamingNetworkDescriptorBySSID(String ssidString)
	    {
	    	Log.d("babelten-engine", "getRoamingNetworkDescriptorBySSID(" + ssidString + ")");
	    	
			RoamingPartnerSSIDDescriptor result = null ;
			String query = "SELECT * FROM " + 
					RoamingNetworksOpenHelper.ROAMING_TABLE_NAME +
					" WHERE " +  
					RoamingNetworksOpenHelper.SSID_COL + "=?" ;
			Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(ssidString)});
		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) 
		    {
		    	result = cursorToRoamingNetworkDescriptor(cursor);
		    	// Only the first row is wanted, so the loop stops after one mapping.
		    	break ;
		    }
		    cursor.close();
			return result ;
	   }
	  
	  /**
	   * Sorted by type through the orderBy argument; the list is returned as a raw List, so
	   * callers cast its elements to RoamingPartnerSSIDDescriptor.
	   */
	  public List getAllRoamingNetworkDescriptors() {
		Log.d("babelten-engine", "getAllRoamingNetworkDescriptors ...");

	    List<RoamingPartnerSSIDDescriptor> roamingList = new ArrayList<RoamingPartnerSSIDDescriptor>();

	    Cursor cursor = database.query(RoamingNetworksOpenHelper.ROAMING_TABLE_NAME,
	        allColumns, null, null, null, null, 
	        RoamingNetworksOpenHelper.TYPE_COL);

	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	RoamingPartnerSSIDDescriptor location = cursorToRoamingNetworkDescriptor(cursor);
	      roamingList.add(location);
	      cursor.moveToNext();
	    }
	    // make sure to close the cursor
	    cursor.close();
	    return roamingList;
	  }
	    
	/**
	 * Skips index 0, the internalId, and reads indices 1 to 8; lat and lng use getDouble because
	 * those columns hold doubles.
	 */
	private RoamingPartnerSSIDDescriptor cursorToRoamingNetworkDescriptor(Cursor cursor) 
	{
		RoamingPartnerSSIDDescriptor roamingNetworkDescr = new RoamingPartnerSSIDDescriptor();
		roamingNetworkDescr.setType(cursor.getString(1));
		roamingNetworkDescr.setSsid(cursor.getString(2));
		roamingNetworkDescr.setLoginType(cursor.getString(3));
		roamingNetworkDescr.setKey(cursor.getString(4));
		roamingNetworkDescr.setRealm(cursor.getString(5));
		roamingNetworkDescr.setRoamingProvider(cursor.getString(6));
		roamingNetworkDescr.setLat(cursor.getDouble(7));
		roamingNetworkDescr.setLng(cursor.getDouble(8));
		return roamingNetworkDescr;
	}
	  
}
