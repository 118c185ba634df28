package com.dradalor.bandwidth.logger.storage;

/**
 * Header of a LogDescriptor: who sent the log, where, when and which event. Gson writes the
 * fields as the keys of the "header" object.
 */
public class LogHeader {

//	FIELDS
//	------
	/**
	 * The payloads refer to this id through their own idLogHeader; it stays -1.
	 */
	private int idLogHeader = -1;

	private String appName = null;
	private String appVersion = null;
	private double latitude = 0;
	private double longitude = 0;
	private double speed = 0;
	/**
	 * Milliseconds since the epoch; the log checksum is built from it.
	 */
	private long timestamp = 0;
	private String event = null;			// LOGIN, WIFI_STATS, WIFI_ERROR

	public LogHeader(String appName,
					 String appVersion,
					 double latitude,
					 double longitude,
					 double speed,
					 long timestamp,
					 String event) {
		this.appName = appName;
		this.appVersion = appVersion;
		this.latitude = latitude;
		this.longitude = longitude;
		this.speed = speed;
		this.timestamp = timestamp;
		this.event = event;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
