package com.dradalor.bandwidth.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import com.solbevex.rest.RESTRequest;
import com.solbevex.rest.RESTRequestExecutor;
import com.solbevex.rest.RESTServiceException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

/**
 * Started by AlarmReceiver: downloads the test file over Wi-Fi and over the mobile network, then
 * broadcasts BANDWIDTH_ESTIMATION_ACTION with both rates in kB per second and stops itself.
 */
public class BandwidthService extends Service {

	public static final String BANDWIDTH_ESTIMATION_ACTION = "com.dradalor.bandwidth.service.BANDWIDTH_ESTIMATION_ACTION";
	public static final String TEST_FILE_URL = "http://hub.provider.example/babelten/v2/api/bandwidth/testfile.bin";

	private static final String TAG = "babelten-engine";

	private Thread worker = null;
	private volatile boolean running = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start that arrives while a measurement runs is ignored; that one broadcasts.
		if (worker != null && worker.isAlive()) {
			Log.d(TAG, "BandwidthService ---> Estimation already running !");
			return START_NOT_STICKY;
		}
		running = true;
		worker = new Thread(new Runnable() {
			public void run() {
				estimateBandwidth();
			}
		}, "BandwidthService");
		worker.start();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		if (worker != null)
			worker.interrupt();
		super.onDestroy();
	}

	private void estimateBandwidth() {
		double wifiBandwidth = 0;
		double mobileBandwidth = 0;
		String ssid = "NA";
		String bssid = "NA";

		try {
			WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo wi = wm.getConnectionInfo();
			// With Wi-Fi connected the default route is Wi-Fi; without it there is nothing to
			// compare and zeros are sent.
			if (wi != null && wi.getSSID() != null && wi.getSSID().length() > 0 && wi.getIpAddress() != 0) {
				ssid = wi.getSSID().replace("\"", "");
				if (wi.getBSSID() != null)
					bssid = wi.getBSSID();
				wifiBandwidth = downloadTestFile();
				mobileBandwidth = measureMobileBandwidth();
			}
		} catch (Exception e) {
			Log.e(TAG, "BandwidthService ---> Estimation Error: " + e.getLocalizedMessage());
		}

		if (running) {
			Log.d(TAG, "BandwidthService ---> WiFi[" + ssid + "][" + wifiBandwidth + "] Mobile[" + mobileBandwidth + "]");
			Intent result = new Intent(BANDWIDTH_ESTIMATION_ACTION);
			result.setPackage(getPackageName());
			result.putExtra("mobileBandwidth", mobileBandwidth);
			result.putExtra("wifiBandwidth", wifiBandwidth);
			result.putExtra("ssid", ssid);
			result.putExtra("bssid", bssid);
			sendBroadcast(result);
		}
		stopSelf();
	}

	/**
	 * The mobile leg: the HIPRI feature brings mobile data up next to Wi-Fi and a host route sends
	 * the test host's traffic over it. Gives 0 when mobile data can't be had.
	 */
	private double measureMobileBandwidth() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		double bandwidth = 0;
		try {
			// 0 = already active, 1 = request started; any other value means no mobile data.
			int result = cm.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
			Log.d(TAG, "BandwidthService ---> startUsingNetworkFeature: " + result);
			if (result == 0 || result == 1) {
				for (int i = 0; i < 30 && running && !isHipriConnected(cm); i++)
					Thread.sleep(1000);

				byte[] ip = InetAddress.getByName(new URL(TEST_FILE_URL).getHost()).getAddress();
				if (isHipriConnected(cm) && ip.length == 4) {
					// requestRouteToHost takes the IPv4 address with its first byte lowest.
					int hostAddress = (ip[3] & 0xff) << 24 | (ip[2] & 0xff) << 16 | (ip[1] & 0xff) << 8 | (ip[0] & 0xff);
					if (cm.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, hostAddress))
						bandwidth = downloadTestFile();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "BandwidthService ---> Mobile Estimation Error: " + e.getLocalizedMessage());
		} finally {
			try {
				cm.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
			} catch (Exception e) {
				Log.e(TAG, "BandwidthService ---> stopUsingNetworkFeature Error: " + e.getLocalizedMessage());
			}
		}
		return bandwidth;
	}

	private boolean isHipriConnected(ConnectivityManager cm) {
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
		return info != null && info.isConnected();
	}

	private double downloadTestFile() {
		RESTRequest request = new RESTRequest(TEST_FILE_URL) {
			// Each leg needs its own socket: a kept-alive one would still use the other route.
			@Override
			public HttpURLConnection getURLConnection() throws IOException {
				HttpURLConnection connection = super.getURLConnection();
				connection.setRequestProperty("Connection", "close");
				return connection;
			}
		};
		try {
			return RESTRequestExecutor.bandwidthExecute(request);
		} catch (RESTServiceException e) {
			Log.e(TAG, "BandwidthService ---> Test File Error: " + e.getLocalizedMessage());
			return 0;
		}
	}
}
