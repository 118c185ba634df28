/*
 * Carries one mobile-network measurement as a LogPayload: operator identity, roaming flag,
 * subscriber and cell identifiers, and bandwidth, delay, traffic and network-type figures. The
 * only constructor takes all ten data values but not the two ids, which stay -1 until
 * setIdMobilePayload and setIdLogHeader are called.
 */
package com.dradalor.bandwidth.logger.storage;

public class MobileBandwidthPayload implements LogPayload {

	/**
	 * -1 marks an id not yet assigned; only the setter changes it.
	 */
	private int idMobilePayload = -1;
	private int idLogHeader = -1;		// FK description
	
	private String operatorName = null;
	/**
	 * An MCC has three digits and an MNC two or three, so this string is five or six digits long.
	 */
	private String operatorCode = null;	// Mobile country code (MCC) + Mobile network code (MNC).
	private boolean isRoaming = false;
	private String imsi = null;
	private String cellId = null;
	
	private double bandwidth = 0;
	private double delay = 0;
	private double txKBytes = 0;
	private double rxKBytes = 0;
	/**
	 * The constructor always overwrites this default with its networkType argument, so passing
	 * null stores null rather than the unknown label.
	 */
	private String networkType = "NETWORK_TYPE_UNKNOWN";
	
	/**
	 * Arguments are stored without checks; txKB and rxKB go straight into the kilobyte fields, so
	 * byte counts must be converted before the call.
	 */
	public MobileBandwidthPayload(String operatorName,
									String operatorCode,
									boolean isRoaming,
									String imsi,
									String cellId,
									double bandwidth,
									double delay,
									double txKB,
									double rxKB,
									String networkType) {
		this.operatorName = operatorName;
		this.operatorCode = operatorCode;
		this.isRoaming = isRoaming;
		this.imsi = imsi;
		this.cellId = cellId;
		
		this.bandwidth = bandwidth;
		this.delay = delay;
		this.txKBytes = txKB;
		this.rxKBytes = rxKB;
		this.networkType = networkType;
	}
	
	public int getIdMobilePayload() {
		return idMobilePayload;
	}
	public void setIdMobilePayload(int idMobilePayload) {
		this.idMobilePayload = idMobilePayload;
	}
	public int getIdLogHeader() {
		return idLogHeader;
	}
	public void setIdLogHeader(int idLogHeader) {
		this.idLogHeader = idLogHeader;
	}
	public String getOperatorName() {
		return operatorName;
	}
	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}
	public String getOperatorCode() {
		return operatorCode;
	}
	public void setOperatorCode(String operatorCode) {
		this.operatorCode = operatorCode;
	}
	/**
	 * Named without a get prefix, as JavaBeans allows for a boolean, and paired with setRoaming.
	 */
	public boolean isRoaming() {
		return isRoaming;
	}
	public void setRoaming(boolean isRoaming) {
		this.isRoaming = isRoaming;
	}
	public String getImsi() {
		return this.imsi;
	}
	public void setImsi(String imsi) {
		this.imsi = imsi;
	}
	public String getCellId() {
		return this.cellId;
	}
	public void setCellId(String cellId) {
		this.cellId = cellId;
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
	/**
	 * The value lands in the kilobyte field and must be given in kilobytes. The same applies to
	 * setRxKBytes.
	 */
	public void setTxKBytes(double txKB) {
		this.txKBytes = txKB;
	}
	public double getRxKBytes() {
		return rxKBytes;
	}
	public void setRxKBytes(double rxKB) {
		this.rxKBytes = rxKB;
	}
	public String getNetworkType() {
		return networkType;
	}
	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}
	
	
}
