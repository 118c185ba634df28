package com.dradalor.bandwidth.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Alarm Receiver Broadcast Receiver Class.
 *
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any exception is caught and printed, so a failure to start the service does not crash
		// the receiver.
		try {
			Log.d("babelten-engine", "Launching BandwidthService with Alert Message !");
			Intent mBWIntent = new Intent(context, BandwidthService.class);
		    	    
			// Start BandwidthService execution
			context.stopService(mBWIntent);
			// A running BandwidthService is stopped first, so each alarm starts a new measurement.
			context.startService(mBWIntent);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
