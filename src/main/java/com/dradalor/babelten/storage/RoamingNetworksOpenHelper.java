/*
 * Names the roaming table and its columns and creates or rebuilds that table in the private file
 * roaming.db, with an AUTOINCREMENT internalId followed by text columns and two DOUBLE
 * coordinates.
 */
package com.dradalor.babelten.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class RoamingNetworksOpenHelper extends SQLiteOpenHelper {

	  public static final String INTERNAL_ID_COL  			= "internalId";
	  public static final String ROAMING_TABLE_NAME			= "roaming";
	  public static final String TYPE_COL  					= "type";
	  public static final String SSID_COL  					= "ssid";
	  public static final String LOGIN_TYPE_COL  			= "loginType";
	  public static final String KEY_COL  					= "key";
	  public static final String REALM_COL  				= "realm";
	  public static final String LATITUDE  					= "lat";
	  public static final String LONGITUDE  				= "lng";
	  public static final String ROAMING_PROVIDER  			= "roamingProvider";

	  private static final String DATABASE_NAME = "roaming.db";
	  /**
	   * Increasing it triggers onUpgrade on the next open, which drops every stored roaming entry.
	   */
	  private static final int DATABASE_VERSION = 2;

	  // Database creation sql statement
	  private static final String DATABASE_TABLE_CREATE = "CREATE TABLE " + 
			  ROAMING_TABLE_NAME
		      + " ("
		      + INTERNAL_ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		      + TYPE_COL + " STRING, "
		      + SSID_COL + " STRING, "
		      + LOGIN_TYPE_COL + " STRING, "
		      + KEY_COL + " STRING, "
		      + REALM_COL + " STRING, "
		      + ROAMING_PROVIDER + " STRING, "
		      + LATITUDE + " DOUBLE, "
		      + LONGITUDE + " DOUBLE "
		      +" );";

	  public RoamingNetworksOpenHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	  }

	  @Override
	  public void onCreate(SQLiteDatabase database) {
    	Log.d("babelten-engine", "RoamingNetworksOpenHelper onCreate !");
	    // Runs when roaming.db is first created; the column order here fixes the indices that
	    // SELECT * and cursorToRoamingNetworkDescriptor rely on.
	    database.execSQL(DATABASE_TABLE_CREATE);
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.d("babelten-engine", "RoamingNetworksOpenHelper onUpgrade !");
	    // Drops and recreates regardless of the versions, so no rows survive an upgrade.
	    db.execSQL("DROP TABLE " + ROAMING_TABLE_NAME + " ;");
    	db.execSQL(DATABASE_TABLE_CREATE);
	  }

	}
