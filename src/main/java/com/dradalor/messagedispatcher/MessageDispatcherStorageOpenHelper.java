/*
 * Defines and creates the one SQLite table that queues undelivered requests, with columns for an
 * auto-incrementing id, storage time, HTTP method, URL, certificate-verification flag and raw
 * request body. Raising DATABASE_VERSION triggers onUpgrade, which drops and recreates the table
 * and loses any queued requests.
 */
package com.dradalor.messagedispatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MessageDispatcherStorageOpenHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "messagedispatcher.db";
    /**
     * The table and column names are public so the data source builds its queries from the same
     * constants.
     */
    public static final String MESSAGE_DISPATCHER_TABLE_NAME =  "messagedispatcher_storage";

    public static final String REQUEST_ID_COL  		    = "requestId";
    public static final String TIMESTAMP_COL	        = "timestamp";
    public static final String REQUEST_METHOD_COL   	= "requestMethodCol";
    public static final String REQUEST_URL_COL  		= "requestURLCol";
    public static final String HTTPS_VERIFY_COL	        = "httpsVerifyCol";
    public static final String RAW_REQUEST_COL        = "rawRequestCol";

    
    // Database creation sql statement
    private static final String DATABASE_TABLE_CREATE = "CREATE TABLE " +
            MESSAGE_DISPATCHER_TABLE_NAME +
            " (" +
             REQUEST_ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
             TIMESTAMP_COL + " LONG, " +
             REQUEST_METHOD_COL + " VARCHAR(10), " +
             REQUEST_URL_COL + " STRING, " +
             HTTPS_VERIFY_COL + " INTEGER, " +
             RAW_REQUEST_COL + " STRING " +
             " );";

    public MessageDispatcherStorageOpenHelper(Context context) {
        super(context, DATABASE_NAME , null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        Log.d("babelten-engine", "MessageDispatcherStorageOpenHelper onCreate !");
        database.execSQL( DATABASE_TABLE_CREATE );
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
                          int newVersion) {

        Log.d("babelten-engine", "MessageDispatcherStorageOpenHelper onUpgrade !");
        // The drop has to come first because the CREATE statement has no IF NOT EXISTS and would
        // fail on an existing table.
        database.execSQL( "DROP TABLE " + MESSAGE_DISPATCHER_TABLE_NAME + " ;" );
        database.execSQL( DATABASE_TABLE_CREATE );

    }
}
