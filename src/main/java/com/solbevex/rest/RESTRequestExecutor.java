/*
 * Runs HTTP calls described by a RESTRequest and either returns the reply or measures download
 * speed. execute, completeExecute and iterativeExecute all go through completeRestCall.
 * completeRestCall sends an optional POST body, reads the whole reply and wraps headers, status
 * and timings in a RESTResponse. The two bandwidth entry points instead count the bytes read and
 * throw the content away. Failures in these calls leave as RESTServiceException carrying the
 * request, while ping stands apart and uses InetAddress reachability instead of HTTP.
 */
package com.solbevex.rest;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;

public class RESTRequestExecutor {
	
	/**
	 * Size of the byte array the bandwidth tests read into; each read returns up to this many
	 * bytes, so it also limits how finely the threshold crossing is timed.
	 */
	private static final int BUFFER_SIZE = 11496;
	
	/**
	 * Retries by recursion: each failure waits remainAttempTimeout milliseconds and calls again
	 * with one fewer attempt, so remainAttempts of 2 gives up to three calls, and zero or a
	 * negative value gives one. When attempts run out, the last exception is rethrown unchanged.
	 */
	public static final String iterativeExecute (RESTRequest req, int remainAttempts, long remainAttempTimeout,String logMsg) throws Exception{
		try {
			RESTResponse response = completeRestCall(req);
			return response.getBody();
		} catch(Exception e){
			
			if (remainAttempts>0){
				Thread.sleep(remainAttempTimeout);
				// Printed after the wait, showing how many attempts were left before this retry.
				System.out.println(logMsg + " Remaining Attempts:" + remainAttempts);
				return RESTRequestExecutor.iterativeExecute (req, remainAttempts-1, remainAttempTimeout,logMsg);
			}
			
			
			throw e;			
		}
	}
	
	/**
	 * Returns only the body text, dropping headers, timings and status code.
	 */
	public static final String execute (RESTRequest req) throws RESTServiceException{

		try {
			RESTResponse response = completeRestCall(req);
			return response.getBody();
		} catch(RESTServiceException e){
			throw e;			
		}
	}
	
/**
 * Same call as execute but returns the full RESTResponse, so callers can read the status code and
 * timings.
 */
public static final RESTResponse completeExecute (RESTRequest req) throws RESTServiceException{

		try {
			return completeRestCall(req);
		} catch(RESTServiceException e){
			throw e;			
		}
	}

	/**
	 * Timings are wall-clock milliseconds from System.currentTimeMillis taken around the steps of
	 * the request, not figures reported by the connection.
	 */
	private static RESTResponse completeRestCall(RESTRequest req) throws RESTServiceException {

		BufferedReader in = null;
		try {
			
			
			String inputLine = null;
			StringBuilder sb = new StringBuilder();
			HttpURLConnection connection = null;
			
			
			long totalExecTimeStart = System.currentTimeMillis();

			// Timeouts from the request are applied here, before anything is sent, since they only
			// take effect if set before connecting.
			connection = req.getURLConnection();
			connection.setReadTimeout(req.getReadTimeout());
			connection.setConnectTimeout(req.getConnectionTimeout());

			
			// POST writes the body through the output stream, which opens the connection
			// implicitly; other methods call connect() explicitly, so the mark below means the
			// same in both branches.
			if (connection.getRequestMethod().equals("POST")) {
				connection.setDoInput(true);
				connection.setDoOutput(true);

				DataOutputStream wr = new DataOutputStream(connection
						.getOutputStream());

				// The body goes as UTF-8, so text beyond ASCII arrives whole.
				wr.write(req.getPOSTBody().getBytes("UTF-8"));
				wr.flush();
				wr.close();

			} else {
				
				connection.connect();
			}
			
			
			// Ends the connect-and-send phase; this minus the start becomes connectionTime in the
			// RESTResponse.
			long connectionTimeEnd = System.currentTimeMillis();

			in = new BufferedReader(new InputStreamReader(connection
					.getInputStream()));
			
			// readLine strips line terminators and lines are joined with nothing between them, so
			// a multi-line reply becomes one string; the reader decodes with the platform default
			// charset.
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine);

			}
			long totalExecTimeEnd = System.currentTimeMillis();
			
			RESTResponse restResponse = new RESTResponse(connection.getHeaderFields(), sb.toString(),(totalExecTimeEnd-totalExecTimeStart),connectionTimeEnd-totalExecTimeStart);
			// The status is read after the body; for error statuses HttpURLConnection's
			// getInputStream throws, so those arrive as RESTServiceException rather than as a
			// response carrying that code.
			restResponse.setRespCode(connection.getResponseCode());
			return restResponse;

		} catch (Exception e) {
			// Any failure is logged to stderr and rethrown with only its message, so the original
			// exception type and stack trace are not kept.
			System.err.println("RESTRequest Executor:" + e.getLocalizedMessage());
			throw new RESTServiceException(req, e.getLocalizedMessage());
		} finally {
			// Runs on every exit path; if close itself fails, the RESTServiceException thrown here
			// replaces whatever the try block returned or threw.
			if (in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw new RESTServiceException(req, e.getLocalizedMessage());
				}
			}
			
			
		}
	}
	
	public static final double bandwidthExecute (RESTRequest req) throws RESTServiceException{

		try {
			return bandwidthTest(req);
		} catch(RESTServiceException e){
			throw e;			
		}
	}
	
	public static final double[] bandwidthDoubleEvalExecute (RESTRequest req, double threshold) throws RESTServiceException{

		try {

			
			return bandwidthDoubleEvalTest(req, threshold);
		} catch(RESTServiceException e){
			throw e;			
		}
	}
	
	/*
	 * Ping a server and return the round-trip time in seconds, or -1 if it is not reachable.
	 */
	public static double ping(String server) {
		// -1 means unreachable or a failed lookup; the timed span includes the getByName lookup
		// and a probe that waits at most 10000 ms, and 250 ms elapsed gives 0.25.
		double ret = -1; 
		try {
			long timeBeforePing = System.currentTimeMillis();
			boolean boolPing = InetAddress.getByName(server).isReachable(10000);

			if (boolPing) {
				long timeAfterPing = System.currentTimeMillis();				
				double pingMili = (timeAfterPing-timeBeforePing);
				pingMili = pingMili/1000;
				ret = pingMili;
			}
		} catch (Exception e) {
			// Nothing to do
			e.printStackTrace();
		}

		return ret;
	}
	
	/**
	 * Downloads the whole reply only to count its bytes, then returns kilobytes (1000 bytes) per
	 * second over the time after the connect phase.
	 */
	private static double bandwidthTest(RESTRequest req) throws RESTServiceException {

		InputStream in = null;
		try {
			int bytesDownload = 0;
								
			long totalExecTimeStart = System.currentTimeMillis();

			HttpURLConnection connection = req.getURLConnection();
			// Timeouts are fixed at 10 seconds here, whatever the request itself specifies.
			connection.setReadTimeout(10*1000);
			connection.setConnectTimeout(10*1000);
			

			
			if (connection.getRequestMethod().equals("POST")) {
				connection.setDoInput(true);
				connection.setDoOutput(true);

				DataOutputStream wr = new DataOutputStream(connection
						.getOutputStream());

				System.out.println("Request: " + req.getPOSTBody());
				wr.write(req.getPOSTBody().getBytes("UTF-8"));
				wr.flush();
				wr.close();

			} else {
				connection.connect();
			}
			
			long connectionTimeEnd = System.currentTimeMillis();

			
			in =connection.getInputStream();

			byte[] buffer = new byte[BUFFER_SIZE]; 
			
			// Each pass overwrites the buffer, so only the running byte count survives.
			for (int cnt; (cnt = in.read(buffer)) != -1;){ 

				bytesDownload += cnt;				
			}
			
			long totalExecTimeEnd = System.currentTimeMillis();
			
			double kbDownload = bytesDownload;
			kbDownload = kbDownload/1000;
			
			double connectionAndDownloadPeriod = totalExecTimeEnd-totalExecTimeStart;
			double connectionPeriod = connectionTimeEnd-totalExecTimeStart;
				
			// Works out to totalExecTimeEnd minus connectionTimeEnd, the time spent reading only.
			double downloadPeriod = connectionAndDownloadPeriod - connectionPeriod;
				
			double downloadPeriodSec = (downloadPeriod/1000);

			// Example: 500000 bytes read over 2000 ms gives 500 / 2.0 = 250 KB/s; being double
			// division, a 0 ms read period yields Infinity, or NaN when no bytes arrived.
			double bandwidthKBps = kbDownload/downloadPeriodSec;
			
			
			return bandwidthKBps;

		} catch (Exception e) {
			System.err.println("RESTRequest Executor:" + e.getLocalizedMessage());
			throw new RESTServiceException(req, e.getLocalizedMessage());
		} finally {
			if (in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw new RESTServiceException(req, e.getLocalizedMessage());
				}
			}
			
			
		}
	}
	
/**
 * Like bandwidthTest but also times the first threshold bytes, returning overall KB/s in slot 0
 * and KB/s up to the threshold in slot 1, both measured from the end of the connect phase.
 */
private static double[] bandwidthDoubleEvalTest(RESTRequest req, double threshold) throws RESTServiceException {

		
		InputStream in = null;
		try {
			int bytesDownload = 0;
								
			long totalExecTimeStart = System.currentTimeMillis();

			HttpURLConnection connection = req.getURLConnection();
			connection.setReadTimeout(10*1000);
			connection.setConnectTimeout(10*1000);
			

			
			if (connection.getRequestMethod().equals("POST")) {
				connection.setDoInput(true);
				connection.setDoOutput(true);

				DataOutputStream wr = new DataOutputStream(connection
						.getOutputStream());

				System.out.println("Request: " + req.getPOSTBody());
				wr.write(req.getPOSTBody().getBytes("UTF-8"));
				wr.flush();
				wr.close();

			} else {
				connection.connect();
			}
			
			long connectionTimeEnd = System.currentTimeMillis();
			
			in =connection.getInputStream();

			byte[] buffer = new byte[BUFFER_SIZE]; 
			long partialBandwidthExecTimeEnd = 0;
			
			for (int cnt; (cnt = in.read(buffer)) != -1;){ 

				bytesDownload += cnt;	
				
				// Only the first crossing is timed; reads come in chunks, so the count can
				// overshoot, e.g. threshold 100000 with full 11496-byte reads is crossed on the
				// ninth read at 103464 bytes.
				if ((bytesDownload>= threshold) && (partialBandwidthExecTimeEnd==0)){
					partialBandwidthExecTimeEnd = System.currentTimeMillis();
				}
			}
			
			// If the stream ended before reaching threshold, the end of the download is used as
			// the crossing time, so the second rate covers everything that arrived.
			if (partialBandwidthExecTimeEnd==0){
				partialBandwidthExecTimeEnd = System.currentTimeMillis();
			}
			
			long totalExecTimeEnd = System.currentTimeMillis();
			
			double kbDownload = bytesDownload;
			kbDownload = kbDownload/1000;
			
			double connectionAndDownloadPeriod = totalExecTimeEnd-totalExecTimeStart;
			double connectionPeriod = connectionTimeEnd-totalExecTimeStart;
				
			double downloadPeriod = connectionAndDownloadPeriod - connectionPeriod;
				
			double downloadPeriodSec = (downloadPeriod/1000);

			double bandwidthKBps = kbDownload/downloadPeriodSec;
			
			// The bytes counted up to the threshold: threshold, or all that arrived when fewer did.
			double kbLimitDownload = Math.min(threshold, bytesDownload);
			kbLimitDownload = kbLimitDownload/1000;

			// Forces 0 KB when nothing arrived, whatever the sign of threshold.
			if (bytesDownload==0){
				kbLimitDownload = 0;
			}				
				
			double partialDownloadPeriod = partialBandwidthExecTimeEnd - totalExecTimeStart;
				
			// Subtracting connectionPeriod leaves the crossing time minus connectionTimeEnd; e.g.
			// threshold 100000 crossed 800 ms after connecting gives 100 / 0.8 = 125 KB/s.
			double partialDownloadMiliPeriod = (partialDownloadPeriod-connectionPeriod);

			double partialDownloadPeriodSec= (partialDownloadMiliPeriod/1000);
			
			double bandwidthKBpsThreshold = kbLimitDownload/partialDownloadPeriodSec;

			double[] ret =  new double[2];
			ret[0]=bandwidthKBps;
			ret[1]=bandwidthKBpsThreshold;

			return ret;

		} catch (Exception e) {
			System.err.println("RESTRequest Executor:" + e.getLocalizedMessage());
			throw new RESTServiceException(req, e.getLocalizedMessage());
		} finally {
			if (in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw new RESTServiceException(req, e.getLocalizedMessage());
				}
			}
			
			
		}

	}
	
}
