package com.dradalor.babelten.storage;

/**
 * Login error count of one access point, kept in memory by MainService. equals compares only ssid
 * and bssid, so list lookups find the entry whatever its count and timestamp.
 */
public class WiFiLocationLoginErrorLog {

	private String ssid = null;
	private String bssid = null;
	private int count = 0;
	/**
	 * Creation time in ms; the count only changes, so the entry expires from its first error.
	 */
	private long timestamp = 0;

	public WiFiLocationLoginErrorLog(String ssid, String bssid, int count, long timestamp) {
		this.ssid = ssid;
		this.bssid = bssid;
		this.count = count;
		this.timestamp = timestamp;
	}

	public void incrementErrorCount() {
		count++;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof WiFiLocationLoginErrorLog))
			return false;
		WiFiLocationLoginErrorLog log = (WiFiLocationLoginErrorLog) other;
		return (ssid == null ? log.ssid == null : ssid.equals(log.ssid))
				&& (bssid == null ? log.bssid == null : bssid.equals(log.bssid));
	}

	@Override
	public int hashCode() {
		return (ssid == null ? 0 : ssid.hashCode()) * 31 + (bssid == null ? 0 : bssid.hashCode());
	}
}
