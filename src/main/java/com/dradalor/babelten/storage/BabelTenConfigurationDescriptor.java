/*
 * Holds the engine's tunable settings: SOAP login endpoint values, a web logout URL, three Wi-Fi
 * power thresholds, three weights, three scan or sampling periods, three version numbers and a
 * logging flag. BabelTenConfigurationManager saves every field as JSON and, on read, replaces the
 * whole object. Because Gson builds it through the public no-argument constructor, fields missing
 * from stored JSON keep the defaults declared here.
 */
package com.dradalor.babelten.storage;

public class BabelTenConfigurationDescriptor
{
	/**
	 * Defaults for the SOAP call; the two-argument constructor replaces only soapAction and
	 * urlStr, leaving methodName, namespace and urlWebLogout as set here.
	 */
	private String soapAction = "http://provider.example/AutLogin";
	private String urlStr = "https://secure.provider.example/SmartClientWebService/AutLogin.asmx";
	private String methodName = "Login";
	private String namespace = "http://provider.example";
	private String urlWebLogout = "http://clicklogout.example";
	
	/**
	 * The defaults are ordered low -86 < high -83 < filtered -81; the setters accept any int and
	 * do not keep this order.
	 */
	private int lowWifiPowThreshold = -86;
	private int highWifiPowThreshold = -83;
	private int filteredWifiPowThreshold = -81;
	
	/**
	 * The default weights sum to 1.0 (0.25 + 0.33 + 0.42); the setters take each weight alone and
	 * do not keep that sum.
	 */
	private double weight1 = 0.25;
	private double weight2 = 0.33;
	private double weight3 = 0.42;
	
	/**
	 * Default periods are 15000, 1500 and 10000; no bound is checked, so zero or negative values
	 * are stored as given.
	 */
	private int wifiScanPeriod = 15000;
	private int wifiPowerSampPeriod = 1500;
	private int umtsScanPeriod = 10000;
	
	/**
	 * The version counters start at 0 and change only through the setters; nothing here compares
	 * or increments them.
	 */
	private int configurationVersionNumber = 0;
	private int locationListVersionNumber = 0;
	private int localLocationListVersionNumber = 0;
	
	/**
	 * The logging flag is an int with default 0, and any int value is accepted.
	 */
	private int isLoggingActive = 0;
	
	public BabelTenConfigurationDescriptor() {
	}

	public BabelTenConfigurationDescriptor(String soapAction, String urlStr)
	{
		this.soapAction = soapAction;
		this.urlStr = urlStr;
	}
	
	public String getSoapAction() {
		return soapAction;
	}

	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	public String getUrlStr() {
		return urlStr;
	}

	public void setUrlStr(String urlStr) {
		this.urlStr = urlStr;
	}

	public String getUrlWebLogout() {
		return urlWebLogout;
	}

	public void setUrlWebLogout(String urlWebLogout) {
		this.urlWebLogout = urlWebLogout;
	}

	public int getLowWifiPowThreshold() {
		return lowWifiPowThreshold;
	}

	public void setLowWifiPowThreshold(int lowWifiPowThreshold) {
		this.lowWifiPowThreshold = lowWifiPowThreshold;
	}

	public int getHighWifiPowThreshold() {
		return highWifiPowThreshold;
	}

	public void setHighWifiPowThreshold(int highWifiPowThreshold) {
		this.highWifiPowThreshold = highWifiPowThreshold;
	}

	public int getFilteredWifiPowThreshold() {
		return filteredWifiPowThreshold;
	}

	public void setFilteredWifiPowThreshold(int filteredWifiPowThreshold) {
		this.filteredWifiPowThreshold = filteredWifiPowThreshold;
	}

	public double getWeight1() {
		return weight1;
	}

	public void setWeight1(double weight1) {
		this.weight1 = weight1;
	}

	public double getWeight2() {
		return weight2;
	}

	public void setWeight2(double weight2) {
		this.weight2 = weight2;
	}

	public double getWeight3() {
		return weight3;
	}

	public void setWeight3(double weight3) {
		this.weight3 = weight3;
	}

	public int getWifiScanPeriod() {
		return wifiScanPeriod;
	}

	public void setWifiScanPeriod(int wifiScanPeriod) {
		this.wifiScanPeriod = wifiScanPeriod;
	}

	public int getWifiPowerSampPeriod() {
		return wifiPowerSampPeriod;
	}

	public void setWifiPowerSampPeriod(int wifiPowerSampPeriod) {
		this.wifiPowerSampPeriod = wifiPowerSampPeriod;
	}

	public int getUmtsScanPeriod() {
		return umtsScanPeriod;
	}

	public void setUmtsScanPeriod(int umtsScanPeriod) {
		this.umtsScanPeriod = umtsScanPeriod;
	}
	
	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public int getConfigurationVersionNumber() {
		return configurationVersionNumber;
	}

	public void setConfigurationVersionNumber(int configurationVersionNumber) {
		this.configurationVersionNumber = configurationVersionNumber;
	}

	public int getLocationListVersionNumber() {
		return locationListVersionNumber;
	}

	public void setLocationListVersionNumber(int locationListVersionNumber) {
		this.locationListVersionNumber = locationListVersionNumber;
	}

	public int getLocalLocationListVersionNumber() {
		return localLocationListVersionNumber;
	}

	public void setLocalLocationListVersionNumber(int localLocationListVersionNumber) {
		this.localLocationListVersionNumber = localLocationListVersionNumber;
	}

	public int getIsLoggingActive() {
		return isLoggingActive;
	}

	public void setIsLoggingActive(int isLoggingActive) {
		this.isLoggingActive = isLoggingActive;
	}
}
