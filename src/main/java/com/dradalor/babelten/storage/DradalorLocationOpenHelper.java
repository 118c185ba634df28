/*
 * Defines the column and table names shared with the location data source and creates or rebuilds
 * the location table in the private database file location.db. SQLiteOpenHelper calls onCreate the
 * first time the file is opened and onUpgrade when DATABASE_VERSION is above the stored version;
 * the data source reaches both only through getWritableDatabase.
 */
package com.dradalor.babelten.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DradalorLocationOpenHelper extends SQLiteOpenHelper {

	  /**
	   * Autoincrement key that only SQLite fills; the data source inserts NULL here and leaves it
	   * out of its read projection.
	   */
	  public static final String INTERNAL_ID_COL  			= "internalId";
	  public static final String ID_COL  					= "id";
	  public static final String MAC_COL 					= "mac";
	  public static final String IPU_COL  					= "ipu";
	  public static final String IPR_COL  					= "ipr";
	  public static final String GW_COL  					= "gw";
	  public static final String VENDOR_COL  				= "vendor";
	  public static final String NAME_COL  					= "name";
	  public static final String GROUPNAME_COL  			= "groupname";
	  public static final String SSID_COL  					= "ssid";
	  public static final String TYPE_COL  					= "type";
	  public static final String ADDRESS_COL  				= "address";
	  public static final String CITY_COL  					= "city";
	  public static final String TOWNSHIP_COL  				= "township";
	  public static final String PROVINCE_COL  				= "province";
	  public static final String REGION_COL  				= "region";
	  public static final String ZIP_COL  					= "zip";
	  public static final String COUNTRY_COL  				= "country";
	  public static final String LAT_COL  					= "lat";
	  public static final String LON_COL  					= "lon";
	  public static final String ACTIVE_COL  				= "active";
	  public static final String COVERAGE_COL  				= "coverage";
	  public static final String RESALE_COL  				= "resale";
	  public static final String PROTOCOL_COL  				= "protocol";
	  public static final String IMAGE_COL  				= "image";
	  public static final String MAP_COL  					= "map";
	  public static final String WEBSITE_COL  				= "website";
	  public static final String VOIP_COL  					= "voip";
	  /**
	   * The stored column is loc_group rather than group; a bare group would collide with the SQL
	   * keyword GROUP and need quoting in every statement.
	   */
	  public static final String GROUP_COL  				= "loc_group";
	  public static final String SIRAC_COL  				= "sirac";
	  public static final String PERC_COL  					= "perc";
	  public static final String SLOC_COL  					= "sloc";
	  public static final String VISIBLE					= "visible";
	  
	  public static final String LOCATION_TABLE_NAME = "location";

	  private static final String DATABASE_NAME = "location.db";
	  /**
	   * Raising this number makes the next open run onUpgrade, which discards every stored
	   * location.
	   */
	  private static final int DATABASE_VERSION = 2;

	  // Database creation sql statement
	  private static final String DATABASE_TABLE_CREATE = "CREATE TABLE " + 
			  LOCATION_TABLE_NAME
		      + " ("
		      + INTERNAL_ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		      + ID_COL + " STRING, "
		      + MAC_COL + " STRING, "
		      + IPU_COL + " STRING, "
		      + IPR_COL + " STRING, "
		      + GW_COL + " STRING, "
		      + VENDOR_COL + " STRING, "
		      + NAME_COL + " STRING, "
		      + GROUPNAME_COL + " STRING, "
		      + SSID_COL + " STRING, "
		      + TYPE_COL + " STRING, "
		      + ADDRESS_COL + " STRING, "
		      + CITY_COL + " STRING, "
		      + TOWNSHIP_COL + " STRING, "
		      + PROVINCE_COL + " STRING, "
		      + REGION_COL + " STRING, "
		      + ZIP_COL + " STRING, "
		      + COUNTRY_COL + " STRING, "
		      + LAT_COL + " DOUBLE, "
		      + LON_COL + " DOUBLE, "
		      + ACTIVE_COL + " STRING, "
		      + COVERAGE_COL + " STRING, "
		      + RESALE_COL + " STRING, "
		      + PROTOCOL_COL + " STRING, "
		      + IMAGE_COL + " STRING, "
		      + MAP_COL + " STRING, "
		      + WEBSITE_COL + " STRING, "
		      + VOIP_COL + " STRING, "
		      + GROUP_COL + " STRING, "
		      + SIRAC_COL + " STRING, "
		      + PERC_COL + " STRING, "
		      + SLOC_COL + " STRING, "
		      + VISIBLE + " STRING "
		      +" );";

	  /**
	   * Only records the file name and version; the file is opened lazily by getWritableDatabase.
	   */
	  public DradalorLocationOpenHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	  }

	  @Override
	  public void onCreate(SQLiteDatabase database) {
    	Log.d("babelten-engine", "DradalorLocationOpenHelper onCreate !");
	    // Under SQLite affinity rules the declared type STRING gives NUMERIC affinity and DOUBLE
	    // gives REAL, so text that looks like a number, such as a zip of 20100, is stored as a
	    // number, and getString returns its text form again.
	    database.execSQL(DATABASE_TABLE_CREATE);
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.d("babelten-engine", "DradalorLocationOpenHelper onUpgrade !");
	    // Drops and recreates the table whatever oldVersion and newVersion are, so an upgrade
	    // keeps no rows and the data must be loaded again.
	    db.execSQL("DROP TABLE " + LOCATION_TABLE_NAME + " ;");
    	db.execSQL(DATABASE_TABLE_CREATE);
	  }

	}
