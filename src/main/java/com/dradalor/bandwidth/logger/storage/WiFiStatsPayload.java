/*
 * Holds statistics for one Wi-Fi connection as a LogPayload: provider label, SSID, BSSID, MAC
 * address, sent and received kilobytes, and the connection's duration. Both ids start at -1 and
 * change only through their setters; the no-arg constructor leaves the strings null and the
 * numbers zero for filling through setters.
 */
package com.dradalor.bandwidth.logger.storage;

public class WiFiStatsPayload implements LogPayload {

//	FIELDS
//	------
	private int idWiFiStatsPayload = -1;
	private int idLogHeader = -1;					// FK description
	
	private String wifiProvider = null;
	private String ssid = null;
	private String bssid = null;
	private String macAddr = null;
	private double txKBytes = 0;
	private double rxKBytes = 0;
	/**
	 * No unit is fixed here; the value is stored exactly as given by the constructor or
	 * setConnectionPeriod.
	 */
	private double connectionPeriod = 0;
	
	public WiFiStatsPayload() {}
	
	/**
	 * Parameter order wifiProvider, ssid, bssid, macAddr matches LoginLogPayload, so login fields
	 * can be passed through in the same order.
	 */
	public WiFiStatsPayload(String wifiProvider,
							String ssid,
							String bssid,
							String macAddr,
							double txKB,
							double rxKB,
							double connectionPeriod) {
		this.wifiProvider = wifiProvider;
		this.ssid = ssid;
		this.bssid = bssid;
		this.macAddr = macAddr;
		this.txKBytes = txKB;
		this.rxKBytes = rxKB;
		this.connectionPeriod = connectionPeriod;
	}
	
	public int getIdLogHeader() {
		return idLogHeader;
	}
	public void setIdLogHeader(int idlogHeader) {
		this.idLogHeader = idlogHeader;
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
	public int getIdWiFiStatsPayload() {
		return idWiFiStatsPayload;
	}
	public void setIdWiFiStatsPayload(int idWiFiStatsPayload) {
		this.idWiFiStatsPayload = idWiFiStatsPayload;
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
	public double getConnectionPeriod() {
		return connectionPeriod;
	}
	public void setConnectionPeriod(double connectionPeriod) {
		this.connectionPeriod = connectionPeriod;
	}
}
