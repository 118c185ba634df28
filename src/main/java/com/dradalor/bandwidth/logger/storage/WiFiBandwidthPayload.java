/*
 * Carries one Wi-Fi bandwidth measurement as a LogPayload: network identity (SSID, provider label,
 * MAC, BSSID) with bandwidth, delay and sent and received kilobytes. The constructor fills the
 * eight data fields; the row id and header id stay -1 until their setters run.
 */
package com.dradalor.bandwidth.logger.storage;

public class WiFiBandwidthPayload implements LogPayload {

//	STATIC DEFINITIONS
//	------------------
//	WiFi Provider: it is used to distinguish several kind of access point.
// 	i.e. it is useful for statistics.
//	UserWiFi: WiFi not in the other cases.
	public static final String WIFI_PROVIDER_DRADALOR = "ProviderNet";
	/**
	 * Same labels and values as in LoginLogPayload, so either set of constants can classify a
	 * network.
	 */
	public static final String WIFI_PROVIDER_DRADALOR_ROAMING = "ProviderNet-Roaming";
	public static final String WIFI_PROVIDER_USER = "UserWiFi";

	private int idWifiPayload = -1;
	private int idLogHeader = -1;
	
	private String ssid = null;
	private String wifiProvider = null;
	private String macAddr = null;
	private double bandwidth = 0;
	private double delay = 0;
	private double txKBytes = 0;
	private double rxKBytes = 0;
	/**
	 * The constructor always replaces the "NA" default with its bssid argument, so a null argument
	 * stores null here.
	 */
	private String bssid = "NA";		// BSSID of the current AP
	
	/**
	 * Argument order differs from LoginLogPayload and WiFiStatsPayload: ssid comes before
	 * wifiProvider and bssid comes last, and since the first two are both Strings, swapping them
	 * still compiles.
	 */
	public WiFiBandwidthPayload(String ssid,
								String wifiProvider,
								String macAddr,
								double bandwidth,
								double delay,
								double txKBytes,
								double rxKBytes,
								String bssid) {
		this.ssid = ssid;
		this.wifiProvider = wifiProvider;
		this.macAddr = macAddr;
		this.bandwidth = bandwidth;
		this.delay = delay;
		this.txKBytes = txKBytes;
		this.rxKBytes = rxKBytes;
		this.bssid = bssid;	
	}

	/**
	 * The accessor spells WiFi with a capital F while the field uses Wifi; both refer to
	 * idWifiPayload.
	 */
	public int getIdWiFiPayload() {
		return idWifiPayload;
	}

	public void setIdWiFiPayload(int idWiFiPayload) {
		this.idWifiPayload = idWiFiPayload;
	}

	public int getIdLogHeader() {
		return idLogHeader;
	}

	public void setIdLogHeader(int idLogHeader) {
		this.idLogHeader = idLogHeader;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getWifiProvider() {
		return wifiProvider;
	}

	public void setWifiProvider(String wifiProvider) {
		this.wifiProvider = wifiProvider;
	}

	public String getMacAddr() {
		return macAddr;
	}

	public void setMacAddr(String macAddr) {
		this.macAddr = macAddr;
	}

	public double getBandwidth() {
		return bandwidth;
	}

	public void setBandwidth(double bandwidth) {
		this.bandwidth = bandwidth;
	}

	public double getDelay() {
		return delay;
	}

	public void setDelay(double delay) {
		this.delay = delay;
	}

	public double getTxKBytes() {
		return txKBytes;
	}

	public void setTxKBytes(double txKB) {
		this.txKBytes = txKB;
	}

	public double getRxKBytes() {
		return rxKBytes;
	}

	public void setRxKBytes(double rxKB) {
		this.rxKBytes = rxKB;
	}

	public String getBssid() {
		return bssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}
}
