/*
 * Bundles one log record as a header, a payload of any LogPayload type and a checksum string, each
 * held as a mutable reference set by the constructor or a setter.
 */
package com.dradalor.bandwidth.logger.storage;

public class LogDescriptor {

	/*
	 * FIELDS
	 * ------
	 */
	public static String checksumCode = "babelten";
	/**
	 * All three fields start null and are stored as given; nothing in this class checks or
	 * computes the checksum.
	 */
	private LogHeader header = null;
	private LogPayload payload = null;
	private String checksum = null;
	
	
	public LogDescriptor(LogHeader header, LogPayload payload, String checksum){
		this.header = header;
		this.payload = payload;
		this.checksum = checksum;
	}
	
	
	// GETTERS AND SETTERS
	//--------------------
	public LogHeader getHeader() {
		return header;
	}
	public void setHeader(LogHeader header) {
		this.header = header;
	}
	public LogPayload getPayload() {
		return payload;
	}
	public void setPayload(LogPayload payload) {
		this.payload = payload;
	}
	public String getChecksum() {
		return checksum;
	}
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	
	
}
