/*
 * Bound service that keeps MainService's selected mobile network name in step with the phone's
 * service and data-connection state. onBind fetches the MainService instance, ConnectivityManager
 * and TelephonyManager, sets the initial operator name, and registers a PhoneStateListener that
 * clears the name whenever mobile data is off and forwards data connect and disconnect events to
 * MainService. onDestroy unregisters that listener. Whether mobile data is enabled is read by
 * reflection on ConnectivityManager's getMobileDataEnabled method, with false on any failure.
 */
package com.dradalor.babelten;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CellularService extends Service { // this service is made only to manage PhoneStateListener

	private final static String TAG = "wifinet";
	private MainService godFather = null;
	private PhoneStateListener psl = null;
	private TelephonyManager tm;

	private ConnectivityManager cm;

	@Override
	public void onCreate() {
		Log.i(TAG, "CellularService onCreate");
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "CellularService onBind");
		// These fields are set here rather than in onCreate, so the listener, the reflection
		// helper and onDestroy rely on onBind having run first.
		godFather = MainService.getInstance();
		
		cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		tm = (TelephonyManager) CellularService.this.getSystemService(Context.TELEPHONY_SERVICE);
		
		if (!isMobileDataConnectionEnabled()) {
			godFather.setSelectedUmtsNetwork("");
			Log.i(TAG, "onBind rete non disponibile");
		} else {
			// An empty string stands for no usable mobile network; a null operator name is mapped
			// to empty as well.
			godFather.setSelectedUmtsNetwork(tm.getNetworkOperatorName() != null ? tm.getNetworkOperatorName() : "");
			Log.i(TAG, "onBind rete disponibile");
		}
		
		psl = new PhoneStateListener() {
			@Override
			public void onServiceStateChanged(ServiceState serviceState) {
				// A null long operator name and disabled mobile data both clear the selected
				// network.
				if (serviceState.getOperatorAlphaLong() != null){
					if (isMobileDataConnectionEnabled())
						godFather.setSelectedUmtsNetwork(serviceState.getOperatorAlphaLong());
					else
						godFather.setSelectedUmtsNetwork("");
				} else {
					Log.w(TAG, "serviceState.getOperatorAlphaLong() = null");
					godFather.setSelectedUmtsNetwork("");
				}
				super.onServiceStateChanged(serviceState);
			}

			@Override
			public void onDataActivity(int direction) {
				super.onDataActivity(direction);
			}

			/* 
			 * When the mobile data connection state changes and mobile data
			 * is not enabled, the operator name is cleared.
			 */
			@Override
			public void onDataConnectionStateChanged(int state, int networkType) {
				Log.i(TAG, "onDataConnectionStateChanged, networkType: " + networkType);
				Log.i(TAG, "onDataConnectionStateChanged, state: " + state);
				// Connect and disconnect are forwarded to MainService; disconnect also clears the
				// name when data is off, while DATA_CONNECTING refreshes it from TelephonyManager.
				if (state == TelephonyManager.DATA_CONNECTED) {
					godFather.checkConnectedCellNet();
				}
				if (state == TelephonyManager.DATA_DISCONNECTED) {
					godFather.checkDisconnectedCellNet();
					if (!isMobileDataConnectionEnabled()) {
						godFather.setSelectedUmtsNetwork("");
					}
				}
				if (state == TelephonyManager.DATA_CONNECTING) {
					Log.i(TAG, "TelephonyManager.DATA_CONNECTING");
					if (!isMobileDataConnectionEnabled()) {
						godFather.setSelectedUmtsNetwork("");
					} else {
						godFather.setSelectedUmtsNetwork(tm.getNetworkOperatorName() != null ? tm.getNetworkOperatorName() : "");
					}
				}
				super.onDataConnectionStateChanged(state, networkType);
			}
		};
		
		// Only these three event kinds are delivered; data activity reaches onDataActivity, which
		// does nothing beyond the default.
		tm.listen(psl, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_DATA_ACTIVITY);
		
		return new LocalBinder();
	}

	public class LocalBinder extends Binder {
		/**
		 * Lets an in-process client that binds get this service instance directly.
		 */
		CellularService getService() { 
			return CellularService.this; 
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "CellularService onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "CellularService onDestroy");
		// LISTEN_NONE stops callbacks to the listener registered in onBind.
		tm.listen(psl, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/*
	 * Checks via reflection whether the mobile data
	 * connection is enabled.
	 */
	private boolean isMobileDataConnectionEnabled() {
		boolean mobileDataEnabled = false;
		
		Class<?> cmClass = null;
		try {
			// Uses the runtime class of the ConnectivityManager instance, and getDeclaredMethod
			// finds only methods declared on that class itself, not inherited ones.
			cmClass = Class.forName(cm.getClass().getName());
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "in is mobile data conn enabled: " + e.toString());
			e.printStackTrace();
		}

		Method method = null;
		try {
			method = cmClass.getDeclaredMethod("getMobileDataEnabled");
		} catch (SecurityException e1) {
			Log.e(TAG, "in is mobile data conn enabled: " + e1.toString());
			e1.printStackTrace();
			return mobileDataEnabled;
		} catch (NoSuchMethodException e1) {
			Log.e(TAG, "in is mobile data conn enabled: " + e1.toString());
			e1.printStackTrace();
			return mobileDataEnabled;
		}

		if (method != null) {
			// setAccessible allows the call even when the method is not public.
			method.setAccessible(true);
			try {
				Object result = method.invoke(cm);
				if (result != null) {
					Log.w(TAG, "mobileDataEnabled: " + result.toString());
					// The returned Boolean is compared with true through autoboxing; a missing
					// method or failed invocation leaves the result false.
					mobileDataEnabled = result.equals(true);
				} else {
					Log.w(TAG, "mobileDataEnabled = null");
				}
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "in is mobile data conn enabled: " + e.toString());
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				Log.e(TAG, "in is mobile data conn enabled: " + e.toString());
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				Log.e(TAG, "in is mobile data conn enabled: " + e.toString());
				e.printStackTrace();
			} 
		} else {
			Log.w(TAG, "Method = null");
		}
		return mobileDataEnabled;
	}
}
