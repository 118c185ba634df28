/*
 * Builds log records for WiFi login, statistics and error events. Each record is serialised to
 * JSON with Gson and sent by POST to a fixed HTTPS endpoint through RESTRequestExecutor. Each send
 * method follows the same path: a LogHeader with app, location and event data, then an
 * event-specific payload, then a LogDescriptor with an MD5 checksum of a shared code joined to the
 * header timestamp. When a send throws after its RESTRequest exists, the request is written to the
 * local SQLite store through MessageDispatcherStorageDataSource. recoverStroredRESTRequests later
 * replays the stored requests and deletes those that go through.
 */
package com.dradalor.messagedispatcher;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.dradalor.babelten.MainService;
import com.dradalor.bandwidth.logger.storage.LogDescriptor;
import com.dradalor.bandwidth.logger.storage.LogHeader;
import com.dradalor.bandwidth.logger.storage.LoginLogPayload;
import com.dradalor.bandwidth.logger.storage.WiFiErrorPayload;
import com.dradalor.bandwidth.logger.storage.WiFiStatsPayload;
import com.solbevex.rest.RESTRequest;
import com.solbevex.rest.RESTRequestExecutor;
import com.solbevex.rest.RESTResponse;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

/**
 * Has only static methods and no fields, so the SQLite store is the only state shared between
 * sends and replays.
 */
public class MessageDispatcher {

    /**
     * Sends a login event whose timestamp, location, speed, app version and event name all come
     * from the caller; the stats and error senders compute these themselves. Every failure is
     * caught and logged here, so callers never see an exception, and whether the request is queued
     * for replay depends on how far the method got.
     */
    public static void sendWiFiLoginLog( Context context,
                                         String ssid,
                                         String macAddress,
                                         String bssid,
                                         String networkType,
                                         String appVersion,
                                         String appName,
                                         String event,
                                         long timestamp,
                                         double latitude,
                                         double longitude,
                                         double speed ) {


        // Declared outside the try so the catch block can tell whether the failure came before or
        // after the request was built; only a built request can be stored.
        RESTRequest request = null;

        try {

            //Create LogHeader
            LogHeader header = new LogHeader( appName ,
                                              appVersion ,
                                              latitude ,
                                              longitude,
                                              speed ,
                                              timestamp ,
                                              event);


            //Create LogPayload
            LoginLogPayload payload = new LoginLogPayload( networkType,
                                                           ssid,
                                                           bssid,
                                                           macAddress );

            // Create LogDecriptor
            LogDescriptor logDescr = new LogDescriptor( header ,
                                                        payload ,
                                                        generateMD5Checksum( "" + LogDescriptor.checksumCode + "#" + header.getTimestamp() ) );

            //Create Gson object
            Gson gson = new Gson();

            // The descriptor is serialised once for this log line and again for the request body;
            // both calls read the same unchanged object.
            Log.d("babelten-engine", "MessageDispatcher WiFiLoginLog ---> Sending Log : " + gson.toJson(logDescr) );


            // All three senders post to this URL, but replayed requests use the URL saved with
            // them, so changing it here leaves requests already queued unchanged.
            request = new RESTRequest( "https://hub.example/babelten/v1/api/babelten.php" );
            request.isMethodPOST( true );
            // The whole JSON document goes in as one parameter with an empty name; the storage
            // layer saves it as the POST body and adds it back the same way when it rebuilds a
            // stored request.
            request.addParameter("", gson.toJson(logDescr) );
            // No connection or read timeout is set on this request, while the stats and error
            // senders set both to 10000.
            request.setCertificateVerificationActive( true );

            // Any exception from the network call, or from reading the response body on the next
            // line, leads to the catch block and queues the request.
            RESTResponse result = RESTRequestExecutor.completeExecute( request );

            Log.d("babelten-engine", "MessageDispatcher WiFiLoginLog ---> Log Respose: " + result.getBody() );

        } catch (Exception e1) {
            Log.e("babelten-engine", "MessageDispatcher WiFiLoginLog ---> Error Sending Login Log (First Attempt): " + e1.getLocalizedMessage() );

            // A null request means the failure happened while building the header, payload,
            // checksum or JSON, before the request was created, so there is nothing to store.
            if( request != null ) {
                Log.e("babelten-engine", "MessageDispatcher sendWiFiStatsLog() ---> Adding message to MessageDispatcher Database" );
                MessageDispatcher.addRequestToDatabase(request, context);
            }
            else {
                Log.e("babelten-engine", "MessageDispatcher sendWiFiStatsLog() ---> Request is null and is not going to be added in the database" );
            }

        }
    }

    /**
     * Sends connection statistics for a WiFi network: connection length and transmitted and
     * received byte counts. The timestamp is taken at call time and the event type is fixed to
     * WIFI_STATS; failures are handled as in sendWiFiLoginLog.
     */
    public static void sendWiFiStatsLog( Context context,
                                         String appName,
                                         String appVersion,
                                         String networkType,
                                         String ssid,
                                         String bssid,
                                         String macAddress,
                                         double connLength,
                                         double txBytes,
                                         double rxBytes ) {


        RESTRequest request = null;

        try {

            Log.d("babelten-engine", "MessageDispatcher sendWiFiStatsLog() ---> Preparing Login Log .." );

            String eventType = "WIFI_STATS";
            long timestamp = System.currentTimeMillis();
            // The header version is a constant chosen per event type: 1.0 here and 2.0 in
            // sendWiFiErrorLog.
            String header_appVersion = "1.0";
            
            double latitude = 0.0;
            double longitude = 0.0;
            // Speed has no source in this method and stays 0.0; latitude and longitude also stay
            // 0.0 until a location has been recorded.
            double speed = 0.0;

            // Reads a static field shared with MainService; the null check covers the time before
            // any location has been stored there.
            if( MainService.updatedLocation != null) {
                latitude = MainService.updatedLocation.getLatitude();
                longitude = MainService.updatedLocation.getLongitude();
            }

            //Create LogHeader
            LogHeader header = new LogHeader( appName,
                                              header_appVersion,
                                              latitude,
                                              longitude,
                                              speed,
                                              timestamp,
                                              eventType);

            //Create payload
            WiFiStatsPayload payload = new WiFiStatsPayload( networkType,
                                                             ssid,
                                                             bssid,
                                                             macAddress,
                                                             txBytes,
                                                             rxBytes,
                                                             connLength );

            // Create LogDecriptor
            LogDescriptor logDescr = new LogDescriptor( header ,
                                                        payload ,
                                                        generateMD5Checksum( "" + LogDescriptor.checksumCode + "#" + header.getTimestamp() ) );

            //Create Gson object
            Gson gson = new Gson();

            Log.d("babelten-engine", "MessageDispatcher sendWiFiStatsLog() ---> Sending Log" );


            request = new RESTRequest( "https://hub.example/babelten/v1/api/babelten.php" );
            request.isMethodPOST( true );
            request.addParameter("", gson.toJson(logDescr) );
            // A timeout shows up as an exception, which sends the already built request to the
            // store.
            request.setConnectionTimeout( 10000 );
            request.setReadTimeout( 10000 );
            request.setCertificateVerificationActive( true );

            RESTResponse result = RESTRequestExecutor.completeExecute( request );

            Log.d("babelten-engine", "MessageDispatcher sendWiFiStatsLog() ---> Log Respose: " + result.getBody() );


        }// try
        catch (Exception e1) {

            Log.e("babelten-engine", "MessageDispatcher sendWiFiStatsLog() ---> Error WiFi Stat Log: " + e1.getLocalizedMessage() );

            if( request != null ) {
                Log.e("babelten-engine", "MessageDispatcher sendWiFiStatsLog() ---> Adding message to MessageDispatcher Database" );
                MessageDispatcher.addRequestToDatabase(request, context);
            }
            else {
                Log.e("babelten-engine", "MessageDispatcher sendWiFiStatsLog() ---> Request is null and is not going to be added in the database" );
            }
        }
    }

    /**
     * Reports a WiFi error with its code, message, the afcResponseBody text and the rssi value.
     * The event type is WIFI_ERROR, and location, timeouts and failure queuing follow the same
     * rules as sendWiFiStatsLog.
     */
    public static void sendWiFiErrorLog( Context context,
                                   String appName,
                                   String appVersion,
                                   String ssid,
                                   String bssid,
                                   String macAddress,
                                   int errorCode,
                                   String errorMessage,
                                   String afcResponseBody,
                                   double rssi ) {


        RESTRequest request = null;

        try {

            Log.d("babelten-engine", "MessageDispatcher sendWiFiErrorLog() ---> Preparing Error Log .." );

            String msgType = "WIFI_ERROR";
            long timestamp = System.currentTimeMillis();
            String header_appVersion = "2.0";

            double latitude = 0.0;
            double longitude = 0.0;
            double speed = 0.0;

            if( MainService.updatedLocation != null) {
                latitude = MainService.updatedLocation.getLatitude();
                longitude = MainService.updatedLocation.getLongitude();
            }

            //Create LogHeader
            LogHeader header = new LogHeader( appName,
                    header_appVersion,
                    latitude,
                    longitude,
                    speed,
                    timestamp,
                    msgType);

            //Create Payload
            WiFiErrorPayload payload = new WiFiErrorPayload( ssid,
                                                             bssid,
                                                             macAddress,
                                                             errorCode,
                                                             errorMessage,
                                                             afcResponseBody,
                                                             rssi );

            // Create LogDecriptor
            LogDescriptor logDescr = new LogDescriptor( header ,
                                                        payload ,
                                                        generateMD5Checksum( "" + LogDescriptor.checksumCode + "#" + header.getTimestamp() ) );

            //Create Gson object
            Gson gson = new Gson();

            Log.d("babelten-engine", "MessageDispatcher sendWiFiErrorLog() ---> Sending Log" );


            request = new RESTRequest( "https://hub.example/babelten/v1/api/babelten.php" );
            request.isMethodPOST( true );
            request.addParameter("", gson.toJson(logDescr) );
            request.setConnectionTimeout( 10000 );
            request.setReadTimeout( 10000 );
            request.setCertificateVerificationActive( true );

            RESTResponse result = RESTRequestExecutor.completeExecute( request );

            Log.d("babelten-engine", "MessageDispatcher sendWiFiErrorLog() ---> Log Respose: " + result.getBody() );


        }// try
        catch (Exception e1) {

            Log.e("babelten-engine", "MessageDispatcher sendWiFiErrorLog() ---> Error WiFi Stat Log: " + e1.getLocalizedMessage() );

            if( request != null ) {
                Log.e("babelten-engine", "MessageDispatcher sendWiFiErrorLog() ---> Adding message to MessageDispatcher Database" );
                MessageDispatcher.addRequestToDatabase(request, context);
            }
            else {
                Log.e("babelten-engine", "MessageDispatcher sendWiFiStatsLog() ---> Request is null and is not going to be added in the database" );
            }
        }
    }

    /**
     * Opens the store, inserts the request and closes it again in one short session. If opening or
     * inserting throws, the failure is only logged and the request is lost. The insert may first
     * delete every queued row when more than 15 are already stored.
     */
    private static void addRequestToDatabase( RESTRequest request,
                                              Context context ) {

        try {

            MessageDispatcherStorageDataSource dataSource = new MessageDispatcherStorageDataSource(context);
            dataSource.open();
            dataSource.createRESTRequestRecord( request );
            dataSource.close();
        } catch (Exception e) {
            Log.e("babelten-engine", "Exception adding request to MessageDispatcher Database ! " + e.getLocalizedMessage());
        }
    }

    /**
     * Replays each stored request once, in the order the query returns them, and deletes each one
     * whose execution completes without an exception. A request that fails stays in the table for
     * the next call, and one failure does not stop the loop. The store is opened and closed around
     * each step instead of being held open across network calls.
     */
    public static void recoverStroredRESTRequests( Context context ){

        try {
            //Perform the interrogation of the DB to see if it's possible to recover some stored
            //records
            MessageDispatcherStorageDataSource dataSource = new MessageDispatcherStorageDataSource(context);
            dataSource.open();
            // Counting first avoids loading the table when nothing is queued; a count of 0 ends
            // the method with no network traffic.
            int storedRequests = dataSource.getStoredRequestCount();
            dataSource.close();

            if( storedRequests > 0 ) {

                Log.d("babelten-engine", "MessageDispatcher recoverStroredRESTRequests() ---> " + storedRequests + " requests to be recovered !" );

                dataSource.open();

                List< GenericStoredRESTRequest > storedRequestList = dataSource.getAllStoredMessageDescriptors();
                // The whole list is read before any request runs, so deleting rows inside the loop
                // does not affect the iteration.
                dataSource.close();
                if( storedRequestList != null ){
                    Log.d("babelten-engine", "MessageDispatcher recoverStroredRESTRequests() ---> storedRequestList Count:" + storedRequestList.size());
                    for (GenericStoredRESTRequest request : storedRequestList) {
                        try{
                            Log.d("babelten-engine", "MessageDispatcher recoverStroredRESTRequests() ---> Recovering Request: " + request.getId() );
                            RESTRequest restRequest = request.getRequest();

                            // The response is only logged and never checked, so any response
                            // returned without an exception counts as delivered and leads to
                            // deletion.
                            RESTResponse result = RESTRequestExecutor.completeExecute( restRequest );
                            Log.d("babelten-engine", "MessageDispatcher recoverStroredRESTRequests() ---> Log Respose: " + result.getBody() );


                            // The row is deleted by id only after execution completes; if the
                            // delete throws, the row stays and the request will be sent again on
                            // the next call.
                            dataSource.open();
                            dataSource.deleteRESTRequest( request );
                            dataSource.close();

                        }catch(Exception e){
                            Log.e("babelten-engine", "MessageDispatcher recoverStroredRESTRequests() ---> Error Recovering Request: " + request.getId() );

                        }
                    }

                    // The recount shows what is still queued after this pass: for example, 5
                    // stored requests with 2 failing leave a count of 2.
                    dataSource.open();
                    storedRequests = dataSource.getStoredRequestCount();
                    dataSource.close();

                    Log.d("babelten-engine", "MessageDispatcher recoverStroredRESTRequests() ---> " + storedRequests + " requests to be recovered !" );
                }

                else
                    Log.e("babelten-engine", "MessageDispatcher recoverStroredRESTRequests() ---> storedRequestList = NULL !" );


            }

        }
        catch(Exception e){
            // This catch covers failures while opening the store or reading the count or list;
            // errors from single requests are handled inside the loop.
            Log.e("babelten-engine", "MessageDispatcher recoverStroredRESTRequests() ---> " + e.getLocalizedMessage() );
            e.printStackTrace();
        }

    }

    /**
     * Returns the lowercase hexadecimal MD5 digest of the text, always 32 characters, or null if
     * hashing throws, in which case the descriptor gets a null checksum. For a header timestamp of
     * 42 the input is checksumCode, then "#", then "42".
     */
    private static String generateMD5Checksum( String text){


        try {

            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update( text.getBytes(), 0, text.length() );
            // Sign 1 makes BigInteger read the digest as positive; the format pads it with leading
            // zeros to the 32 hex digits of an MD5 digest.
            return  String.format( "%032x", new BigInteger( 1 , digest.digest() ) ) ;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }
}
