/*
 * Reads and writes location rows in the location table of the SQLite database that
 * DradalorLocationOpenHelper creates, converting each row to and from a
 * DradalorLocationDescriptor. A caller builds the source, calls open() to set the database field,
 * runs the query, insert or delete methods, and then calls close(). Every method besides the
 * constructor, open and close uses that field, so before open() they fail with
 * NullPointerException; the insert and the SSID check catch it and report -1 or false instead.
 * Writes name every column through ContentValues. Reads use the allColumns projection and map it
 * by position in cursorToDradalorLocationDescriptor.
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

public class DradalorLocationDataSource 
{
	
	// Database fields
	 private SQLiteDatabase database;
	 /**
	  * Owns the database file; open() takes the writable database from it and close() closes that
	  * same connection through it.
	  */
	 private DradalorLocationOpenHelper dbHelper;
	 /**
	  * Projection for reads. internalId is left out, so cursor index 0 is the id column and
	  * indices 0 to 31 follow this order exactly. cursorToDradalorLocationDescriptor depends on
	  * that order, so add or move columns in both places together.
	  */
	 private String[] allColumns = {DradalorLocationOpenHelper.ID_COL, 
			 DradalorLocationOpenHelper.MAC_COL, DradalorLocationOpenHelper.IPU_COL, 
			 DradalorLocationOpenHelper.IPR_COL, DradalorLocationOpenHelper.GW_COL, 
			 DradalorLocationOpenHelper.VENDOR_COL, DradalorLocationOpenHelper.NAME_COL, 
			 DradalorLocationOpenHelper.GROUPNAME_COL, DradalorLocationOpenHelper.SSID_COL, 
			 DradalorLocationOpenHelper.TYPE_COL, DradalorLocationOpenHelper.ADDRESS_COL, 
			 DradalorLocationOpenHelper.CITY_COL, DradalorLocationOpenHelper.TOWNSHIP_COL, 
			 DradalorLocationOpenHelper.PROVINCE_COL, DradalorLocationOpenHelper.REGION_COL, 
			 DradalorLocationOpenHelper.ZIP_COL, DradalorLocationOpenHelper.COUNTRY_COL, 
			 DradalorLocationOpenHelper.LAT_COL, DradalorLocationOpenHelper.LON_COL, 
			 DradalorLocationOpenHelper.ACTIVE_COL, DradalorLocationOpenHelper.COVERAGE_COL, 
			 DradalorLocationOpenHelper.RESALE_COL, DradalorLocationOpenHelper.PROTOCOL_COL, 
			 DradalorLocationOpenHelper.IMAGE_COL, DradalorLocationOpenHelper.MAP_COL, 
			 DradalorLocationOpenHelper.WEBSITE_COL, DradalorLocationOpenHelper.VOIP_COL, 
			 DradalorLocationOpenHelper.GROUP_COL, DradalorLocationOpenHelper.SIRAC_COL, 
			 DradalorLocationOpenHelper.PERC_COL, DradalorLocationOpenHelper.SLOC_COL, 
			 DradalorLocationOpenHelper.VISIBLE
	 };

	  /**
	   * Only builds the helper; no database file is opened or created until open() is called.
	   */
	  public DradalorLocationDataSource(Context context) {
	    dbHelper = new DradalorLocationOpenHelper(context);
	  }

	  /**
	   * getWritableDatabase creates the table through onCreate on first use, or drops and
	   * recreates it through onUpgrade when the stored version is older, and throws if the file
	   * cannot be opened.
	   */
	  public void open() throws SQLException {
	    database = dbHelper.getWritableDatabase();
	  }

	  /**
	   * Closes the connection opened by open(), but the database field still refers to it, so call
	   * open() again before using the source.
	   */
	  public void close() {
	    dbHelper.close();
	  }


	  /**
	   * COUNT over the primary key yields exactly one row, so the loop reads that single value; an
	   * empty table gives 0.
	   */
	  public int getLocationsCount() {
		  	int count = 0 ;
		    String countQuery = "SELECT COUNT(" +
		    		DradalorLocationOpenHelper.INTERNAL_ID_COL + ") FROM " + 
		    		DradalorLocationOpenHelper.LOCATION_TABLE_NAME ;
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
	  //          DradalorLocationDescriptor objects helper methods
	  ///////////////////////////////////////////////////////////////////////////////////
	  
	  public long createDradalorLocationDescriptor(DradalorLocationDescriptor location) 
	  {
		// Stays -1 unless insert succeeds, so both an error code from insert and a caught
		// exception return -1; each is only logged and never rethrown.
		long retValue = -1 ;
	    ContentValues values = new ContentValues();
	    // The array must hold at least two entries: index 0 goes to lat and index 1 to lon, both
	    // stored as doubles.
	    double[] coordinates = location.getDoubleCoordinates();

	    // A NULL internalId lets SQLite assign the next AUTOINCREMENT key, so descriptors with
	    // equal id values still become separate rows.
	    values.putNull(DradalorLocationOpenHelper.INTERNAL_ID_COL);
	    values.put(DradalorLocationOpenHelper.ID_COL, location.getId());
	    values.put(DradalorLocationOpenHelper.MAC_COL, location.getMac());
	    values.put(DradalorLocationOpenHelper.IPU_COL, location.getIpu());
	    values.put(DradalorLocationOpenHelper.IPR_COL, location.getIpr());
	    values.put(DradalorLocationOpenHelper.GW_COL, location.getGw());
	    values.put(DradalorLocationOpenHelper.VENDOR_COL, location.getVendor());
	    values.put(DradalorLocationOpenHelper.NAME_COL, location.getName());
	    values.put(DradalorLocationOpenHelper.GROUPNAME_COL, location.getGroupname());
	    values.put(DradalorLocationOpenHelper.SSID_COL, location.getSsid());
	    values.put(DradalorLocationOpenHelper.TYPE_COL, location.getType());
	    values.put(DradalorLocationOpenHelper.ADDRESS_COL, location.getAddress());
	    values.put(DradalorLocationOpenHelper.CITY_COL, location.getCity());
	    values.put(DradalorLocationOpenHelper.TOWNSHIP_COL, location.getComune());
	    values.put(DradalorLocationOpenHelper.PROVINCE_COL, location.getProvince());
	    values.put(DradalorLocationOpenHelper.REGION_COL, location.getRegion());
	    values.put(DradalorLocationOpenHelper.ZIP_COL, location.getZip());
	    values.put(DradalorLocationOpenHelper.COUNTRY_COL, location.getCountry());
	    values.put(DradalorLocationOpenHelper.LAT_COL, coordinates[0]);
	    values.put(DradalorLocationOpenHelper.LON_COL, coordinates[1]);
	    values.put(DradalorLocationOpenHelper.ACTIVE_COL, location.getActive());
	    values.put(DradalorLocationOpenHelper.COVERAGE_COL, location.getCopertura());
	    values.put(DradalorLocationOpenHelper.RESALE_COL, location.getRivendita());
	    values.put(DradalorLocationOpenHelper.PROTOCOL_COL, location.getProtocollo());
	    values.put(DradalorLocationOpenHelper.IMAGE_COL, location.getImage());
	    values.put(DradalorLocationOpenHelper.MAP_COL, location.getMap());
	    values.put(DradalorLocationOpenHelper.WEBSITE_COL, location.getSito());
	    values.put(DradalorLocationOpenHelper.VOIP_COL, location.getVoip());
	    values.put(DradalorLocationOpenHelper.GROUP_COL, location.getGroup());
	    values.put(DradalorLocationOpenHelper.SIRAC_COL, location.getSirac());
	    values.put(DradalorLocationOpenHelper.PERC_COL, location.getPerc());
	    values.put(DradalorLocationOpenHelper.SLOC_COL, location.getSloc());
	    values.put(DradalorLocationOpenHelper.VISIBLE, location.getVisible());
	     
	    try
	    {
	    	retValue = database.insert(DradalorLocationOpenHelper.LOCATION_TABLE_NAME, null, values);
	    	if(retValue == -1)
	    	{
	    		Log.e("babelten-engine", "Error Adding New Dradalor Location !: " + retValue);
	    	}
	    }
	    catch(Exception ex)
	    {
	    	Log.e("babelten-engine", "Error Adding New Dradalor Location !: " + ex.getLocalizedMessage());
	    }
	    return retValue ;
	  }
	  
	  /**
	   * Deletes by name, not by id, so every row sharing this name is removed; a null name becomes
	   * the text "null" through String.valueOf and matches only rows holding that text.
	   */
	  public void deleteDradalorLocation(DradalorLocationDescriptor locDescr)
	  {
		  String name = locDescr.getName();
		  database.delete(DradalorLocationOpenHelper.LOCATION_TABLE_NAME, 
				  DradalorLocationOpenHelper.NAME_COL
		        + " = ?", new String[]{String.valueOf(name)});
	  }
	  
	  /**
	   * A null where clause deletes every row; AUTOINCREMENT keeps its counter, so later
	   * internalId values continue after the highest one used.
	   */
	  public void deleteAllDradalorLocation()
	  {
		  database.delete(DradalorLocationOpenHelper.LOCATION_TABLE_NAME, 
			null, null);
	  }

	  /**
	   * No orderBy is passed, so rows come in whatever order SQLite returns; an empty table yields
	   * an empty list because isAfterLast is already true on an empty cursor.
	   */
	  public List<DradalorLocationDescriptor> getAllDradalorLocationDescriptors() {
		 Log.d("babelten-engine", "getAllLogsDescriptor ...");

	    List<DradalorLocationDescriptor> locations = new ArrayList<DradalorLocationDescriptor>();

	    Cursor cursor = database.query(DradalorLocationOpenHelper.LOCATION_TABLE_NAME,
	        allColumns, null, null, null, null, null);

	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	DradalorLocationDescriptor location = cursorToDradalorLocationDescriptor(cursor);
	      locations.add(location);
	      cursor.moveToNext();
	    }
	    // make sure to close the cursor
	    cursor.close();
	    return locations;
	  }
	  
	  /**
	   * Matches type exactly and case-sensitively through a bound argument; a null type becomes
	   * the text "null", and rows whose type is NULL are never returned.
	   */
	  public List<DradalorLocationDescriptor> getDradalorLocationDescriptorsByType(String type) {
			 Log.d("babelten-engine", "getAllLogsDescriptor by type: " + type);

		    List<DradalorLocationDescriptor> locations = new ArrayList<DradalorLocationDescriptor>();

		    Cursor cursor = database.query(DradalorLocationOpenHelper.LOCATION_TABLE_NAME,
		        allColumns, DradalorLocationOpenHelper.TYPE_COL + "=?" , 
		        new String[]{String.valueOf(type)}, null, null, null);

		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		      DradalorLocationDescriptor location = cursorToDradalorLocationDescriptor(cursor);
		      locations.add(location);
		      cursor.moveToNext();
		    }
		    // make sure to close the cursor
		    cursor.close();
		    return locations;
		  }
	  
	  /**
	   * Example: stored types "bar", NULL, "" and "bar" give the list ["bar"], in the order SQLite
	   * returns the distinct values.
	   */
	  public ArrayList<String> getLocationTypes() {
			String type = "" ;
			ArrayList<String> typeList = new ArrayList<String>();
			String countQuery = "SELECT DISTINCT " + DradalorLocationOpenHelper.TYPE_COL 
					+ " FROM " + DradalorLocationOpenHelper.LOCATION_TABLE_NAME ;
			Cursor cursor = database.rawQuery(countQuery, null);
		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		    	type = cursor.getString(0);
		    	// Missing (NULL) and empty types are left out, so the list holds only non-empty
		    	// distinct values.
		    	if ((typeList.contains(type) == false) && (type != null) && (type.length() > 0))
		    	{
		    		typeList.add(type);
		    	}
		    	cursor.moveToNext();
		    }
		    cursor.close();
		    return typeList ;
		  }
	  
	  /**
	   * True when at least one row has exactly this SSID. No match, a null ssidString (which
	   * Android refuses to bind) or any other exception gives false.
	   */
	  public boolean isDradalorLocation(String ssidString)
	  {
		  boolean result = true ;
		  try
		    {
		    	String countQuery = "SELECT DISTINCT " + DradalorLocationOpenHelper.SSID_COL + 
		    			" FROM " + DradalorLocationOpenHelper.LOCATION_TABLE_NAME + 
		    			" WHERE " + DradalorLocationOpenHelper.SSID_COL + "= ?" ;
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
		    	Log.e("babelten-engine", "Exception checking isDradalorLocation(" 
		    			+ ssidString+ "): " + ex.getLocalizedMessage());
		    }
		  return result ;
	  }
	  
	  /**
	   * One descriptor per distinct SSID; if some row has a NULL ssid, the list also holds a
	   * descriptor whose ssid is null.
	   */
	  public ArrayList<SSIDDescriptor> getSSIDList()
	  {
		  String ssid = "" ;
			ArrayList<SSIDDescriptor> ssidList = new ArrayList<SSIDDescriptor>();
			String countQuery = "SELECT DISTINCT " + DradalorLocationOpenHelper.SSID_COL 
					+ " FROM " + DradalorLocationOpenHelper.LOCATION_TABLE_NAME ;
			Cursor cursor = database.rawQuery(countQuery, null);
		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		    	ssid = cursor.getString(0);
		    	// Every SSID taken from this table is tagged DRADALOR_SSID.
		    	ssidList.add(new SSIDDescriptor(ssid, SSIDDescriptor.DRADALOR_SSID));
		    	cursor.moveToNext();
		    }
		    cursor.close();
		    return ssidList ;
	  }
	  
	  /**
	   * COUNT(DISTINCT) skips NULL, so this can be one less than getSSIDList().size(): ssids "a",
	   * "a", "b" and NULL give a count of 2 but a list of 3.
	   */
	  public int getSSIDCount() {
			int count = 0 ;
			String countQuery = "SELECT COUNT(DISTINCT " + DradalorLocationOpenHelper.SSID_COL + 
					") FROM " + DradalorLocationOpenHelper.LOCATION_TABLE_NAME ;
			Cursor cursor = database.rawQuery(countQuery, null);
		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		    	count = cursor.getInt(0);
		    	cursor.moveToNext();
		    }
		    cursor.close();
		    return count;
		  }

	  /**
	   * Reads every column of the allColumns projection as text by position, so lat and lon come
	   * back as the text form of the stored doubles, and a NULL column leaves that field null.
	   */
	  private DradalorLocationDescriptor cursorToDradalorLocationDescriptor(Cursor cursor) {
		DradalorLocationDescriptor location = new DradalorLocationDescriptor();

		location.setId(cursor.getString(0));
		location.setMac(cursor.getString(1));
		location.setIpu(cursor.getString(2));
		location.setIpr(cursor.getString(3));
		location.setGw(cursor.getString(4));
		location.setVendor(cursor.getString(5));
		location.setName(cursor.getString(6));
		location.setGroupname(cursor.getString(7));
		location.setSsid(cursor.getString(8));
		location.setType(cursor.getString(9));
		location.setAddress(cursor.getString(10));
		location.setCity(cursor.getString(11));
		location.setComune(cursor.getString(12));
		location.setProvince(cursor.getString(13));
		location.setRegion(cursor.getString(14));
		location.setZip(cursor.getString(15));
		location.setCountry(cursor.getString(16));
		location.setLat(cursor.getString(17));
		location.setLon(cursor.getString(18));
		location.setActive(cursor.getString(19));
		location.setCopertura(cursor.getString(20));
		location.setRivendita(cursor.getString(21));
		location.setProtocollo(cursor.getString(22));
		location.setImage(cursor.getString(23));
		location.setMap(cursor.getString(24));
		location.setSito(cursor.getString(25));
		location.setVoip(cursor.getString(26));
		location.setGroup(cursor.getString(27));
		location.setSirac(cursor.getString(28));
		location.setPerc(cursor.getString(29));
		location.setSloc(cursor.getString(30));
		location.setVisible(cursor.getString(31));
		
	    return location;
	  }
	  
}
