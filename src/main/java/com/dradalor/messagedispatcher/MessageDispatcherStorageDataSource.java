/*
 * Wraps the SQLite table that queues requests which could not be delivered. Each row keeps the
 * method, URL, certificate-verification flag and raw POST body needed to rebuild a RESTRequest.
 * Callers must call open() before any query or write, because every method uses the database
 * handle set there, and should call close() when done. An insert keeps the queue small by deleting
 * all rows once more than 15 are stored, and reads turn each row back into a
 * GenericStoredRESTRequest with its id and storage time.
 */
package com.dradalor.messagedispatcher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solbevex.rest.RESTRequest;

import java.util.ArrayList;
import java.util.List;

public class MessageDispatcherStorageDataSource {

    // Database fields
    private SQLiteDatabase database;
    private MessageDispatcherStorageOpenHelper dbHelper;

    /**
     * The order of this array fixes the column indices that cursorToStoredRESTRequest reads, 0 for
     * the id through 5 for the raw body; reordering it means changing those indices too.
     */
    private String[] allColumns = {
            MessageDispatcherStorageOpenHelper.REQUEST_ID_COL,
            MessageDispatcherStorageOpenHelper.TIMESTAMP_COL,
            MessageDispatcherStorageOpenHelper.REQUEST_METHOD_COL,
            MessageDispatcherStorageOpenHelper.REQUEST_URL_COL,
            MessageDispatcherStorageOpenHelper.HTTPS_VERIFY_COL,
            MessageDispatcherStorageOpenHelper.RAW_REQUEST_COL
    };

    public MessageDispatcherStorageDataSource(Context context) {
        this.dbHelper = new MessageDispatcherStorageOpenHelper( context );
    }

    /**
     * getWritableDatabase creates the database on first use through the helper's onCreate, and
     * opens it again after close().
     */
    public void open() throws SQLException {
        this.database = this.dbHelper.getWritableDatabase();
    }

    /**
     * Closing the helper closes the database handle too; the field keeps that closed handle until
     * the next open().
     */
    public void close() {
        this.dbHelper.close();
    }

    /**
     * COUNT always returns one row, so the loop reads a single value, and an empty table gives 0.
     */
    public int getStoredRequestCount(){
        int returnCount = 0;
        String countQuery =
                "SELECT COUNT(" + MessageDispatcherStorageOpenHelper.REQUEST_ID_COL + ") " +
                        "FROM " + MessageDispatcherStorageOpenHelper.MESSAGE_DISPATCHER_TABLE_NAME;
        Cursor cursor = database.rawQuery( countQuery , null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            returnCount = cursor.getInt(0);
            cursor.moveToNext();
        }

        cursor.close();
        return returnCount;
    }

    public long createRESTRequestRecord( RESTRequest request ) {

        long retValue = -1;

        if( request == null  ){
            Log.e("babelten-engine", "Error Adding New RESTRequest Record ! NULL Request " );
        }
        else { //Request is not null

            //Perform cleansing operations on the database
            if( getStoredRequestCount() > 15 ){
                // The check runs before the insert: with 16 stored rows all are deleted and the
                // table then holds only the new request, while with 15 the insert makes 16 and
                // nothing is removed.
                Log.d("babelten-engine", "Cleaning MessageDispatcher Database ..." );
                deleteAllStoredRESTRequests();
            }

            Log.d("babelten-engine", "Creating new RESTRequest Record Request Method: " + request.getMethod() );
            Log.d("babelten-engine", "Creating new RESTRequest Record URL: " + request.getBase_url() );
            Log.d("babelten-engine", "Creating new RESTRequest Record HTTPS Verify: " + request.isCertificateVerificationActive() );
            Log.d("babelten-engine", "Creating new RESTRequest Record RAW Request: " + request.getPOSTBody() );


            ContentValues values = new ContentValues();
            // A null id lets SQLite assign the next AUTOINCREMENT key.
            values.putNull( MessageDispatcherStorageOpenHelper.REQUEST_ID_COL );
            values.put( MessageDispatcherStorageOpenHelper.TIMESTAMP_COL , System.currentTimeMillis() );
            values.put( MessageDispatcherStorageOpenHelper.REQUEST_METHOD_COL , request.getMethod() );
            values.put( MessageDispatcherStorageOpenHelper.REQUEST_URL_COL , request.getBase_url() );
            // The flag is stored as 1 or 0; reading it back treats any value above 0 as true.
            if( request.isCertificateVerificationActive() )
                values.put( MessageDispatcherStorageOpenHelper.HTTPS_VERIFY_COL , 1 );
            else
                values.put( MessageDispatcherStorageOpenHelper.HTTPS_VERIFY_COL , 0 );
            values.put( MessageDispatcherStorageOpenHelper.RAW_REQUEST_COL , request.getPOSTBody() );

            try {
                // insert returns the new row id, or -1 when SQLite rejects the row; an exception
                // is also turned into -1, so callers test a single value.
                retValue = database.insert(MessageDispatcherStorageOpenHelper.MESSAGE_DISPATCHER_TABLE_NAME, null, values);
                if (retValue == -1)
                    Log.e("babelten-engine", "Error Adding New RESTRequest Record !: " + retValue);
            } catch (Exception e) {
                retValue = -1;
                Log.e("babelten-engine", "Error Adding New RESTRequest Record !: " + e.getLocalizedMessage());
            }

        }//else


        // A null request is never stored and also gives -1.
        return retValue;

    }

    public void deleteAllStoredRESTRequests() {
        database.delete(MessageDispatcherStorageOpenHelper.MESSAGE_DISPATCHER_TABLE_NAME,
                null ,
                null);
    }

    /**
     * Deletes only the row with this id; an id that is no longer in the table removes nothing.
     */
    public void deleteRESTRequest(GenericStoredRESTRequest genRequest) {
        long id = genRequest.getId();

        database.delete(MessageDispatcherStorageOpenHelper.MESSAGE_DISPATCHER_TABLE_NAME,
                MessageDispatcherStorageOpenHelper.REQUEST_ID_COL
                        + " = " + id,
                null);
    }

    public List< GenericStoredRESTRequest > getAllStoredMessageDescriptors() {

        Log.d("babelten-engine", "getAllStoredMessageDescriptors ..." );

        List< GenericStoredRESTRequest> messageDescriptorList = new ArrayList< GenericStoredRESTRequest >();

        // No ORDER BY is given, so rows come back in whatever order SQLite returns them.
        Cursor cursor = database.query(MessageDispatcherStorageOpenHelper.MESSAGE_DISPATCHER_TABLE_NAME,
                allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            GenericStoredRESTRequest descriptor = cursorToStoredRESTRequest(cursor);
            messageDescriptorList.add(descriptor);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();
        return messageDescriptorList;
    }

    /**
     * Rebuilds a request from the current cursor row. A method other than GET or POST calls
     * neither setter and leaves the RESTRequest default, and a null body adds no parameter. The
     * timestamp is the time the row was stored, not the time of the original event.
     */
    private GenericStoredRESTRequest cursorToStoredRESTRequest(Cursor cursor) {

        boolean https_verify = false;

        int id = cursor.getInt(0);
        long timestamp = cursor.getLong(1);

        String method_str = cursor.getString(2);
        String url_str = cursor.getString(3);

        int https_verify_int = cursor.getInt(4);
        if( https_verify_int > 0 )
            https_verify = true;

        String raw_post_body = cursor.getString( 5 );
        RESTRequest request = new RESTRequest( url_str );
        request.setCertificateVerificationActive( https_verify );
        if( method_str.equals("GET") )
            request.isMethodGET(true);
        if( method_str.equals("POST") )
            request.isMethodPOST(true);
        if( raw_post_body != null )
            request.addParameter( "" , raw_post_body );

        return new GenericStoredRESTRequest(request, timestamp, id);
    }
}
