/*
 * Holds the network details of one login event as a LogPayload: provider label, SSID, BSSID and
 * MAC address, plus its own row id and the id of its header record. The ids are not constructor
 * arguments and stay -1 until their setters assign them.
 */
package com.dradalor.bandwidth.logger.storage;

public class LoginLogPayload implements LogPayload {

//	STATIC DEFINITIONS
//	------------------
//	WiFi Provider: it is used to distinguish several kind of access points.
// 	i.e. It is useful for statistics.
//	UserWiFi: WiFi not in the other cases.
	public static final String WIFI_PROVIDER_DRADALOR = "ProviderNet";
	/**
	 * The three provider labels repeat those in WiFiBandwidthPayload with the same values, so a
	 * label written through either class compares equal.
	 */
	public static final String WIFI_PROVIDER_DRADALOR_ROAMING = "ProviderNet-Roaming";
	public static final String WIFI_PROVIDER_USER = "UserWiFi";

//	FIELDS
//	------
	private int idLoginLogPayload = -1;
	private int idLogHeader = -1;		// FK description
	
	private String wifiProvider = null;
	private String ssid = null;
	private String bssid = null;
	private String macAddr = null;

	
	/**
	 * Leaves every string null and both ids at -1, for callers that fill the object through
	 * setters.
	 */
	public LoginLogPayload() {}
	
	public LoginLogPayload(	String wifiProvider, 
							String ssid, 
							String bssid, 
							String macAddr) {
		this.wifiProvider = wifiProvider;
		this.ssid = ssid;
		this.bssid = bssid;
		this.macAddr = macAddr;
	}
	
	// GETTERS AND SETTERS
	//--------------------
	public int getIdLoginLogPayload() {
		return idLoginLogPayload;
	}
	public void setIdLoginLogPayload(int idLoginLogPayload) {
		this.idLoginLogPayload = idLoginLogPayload;
	}

	public int getIdLogHeader() {
		return idLogHeader;
	}
	public void setIdLogHeader(int idLogHeader) {
		this.idLogHeader = idLogHeader;
	}
	
	public String getWifiProvider() {
		return wifiProvider;
	}
	public void setWifiProvider(String wifiProvider) {
		this.wifiProvider = wifiProvider;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getBssid() {
		return bssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public String getMacAddr() {
		return macAddr;
	}
	public void setMacAddr(String macAddr) {
		this.macAddr = macAddr;
	}
}
