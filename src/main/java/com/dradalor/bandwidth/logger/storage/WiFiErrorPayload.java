package com.dradalor.bandwidth.logger.storage;

public class WiFiErrorPayload implements LogPayload {

//	FIELDS
//	------
	private int idWiFiErrorPayload = -1;
	/**
	 * Both ids start at -1; the constructor does not take them.
	 */
	private int idLogHeader = -1;					// FK description

	private String ssid = null;
	private String bssid = null;
	private String macAddr = null;
	private int errorCode = 0;
	private String errorMessage = null;
	private String afcResponseBody = null;
	/**
	 * -1000 when no network was selected.
	 */
	private double rssi = 0;

	/**
	 * ssid is the requested network, not necessarily the connected one.
	 */
	public WiFiErrorPayload(String ssid,
							String bssid,
							String macAddr,
							int errorCode,
							String errorMessage,
							String afcResponseBody,
							double rssi) {
		this.ssid = ssid;
		this.bssid = bssid;
		this.macAddr = macAddr;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.afcResponseBody = afcResponseBody;
		this.rssi = rssi;
	}
}
