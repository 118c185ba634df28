/*
 * Extends an SSID descriptor with a signal value and the remote-login results for one candidate
 * network: a token, its verification and logout URLs, the time the token was stored, the device
 * MAC recorded with it, and a gateway response code. The selection thread uses it both ways: as
 * entries of the outgoing request's network list and as the network named in the reply.
 */
package com.dradalor.babelten.networkselection;

import com.dradalor.babelten.storage.SSIDDescriptor;

public class CandidateNetworkDescriptor extends SSIDDescriptor
{		
	/**
	 * These starting values stay until a constructor or setter replaces them: rssi -100, null
	 * strings, timestamp 0 and response code -1.
	 */
	private double rssi = -100;
	private String token = null; 
	private String tokenVerificationUrl = null; 
	/**
	 * The selection thread sets this from System.currentTimeMillis() when a token arrives, so 0
	 * means no token time was recorded.
	 */
	private long tokenTimestamp = 0; 
	private String logoutUrl = null; 
	private String deviceMacAddressVerification = null;
	private int gatewayRemoteLoginRespCode = -1;
	
	/**
	 * Builds a descriptor with an empty SSID and no signal or token data.
	 */
	public CandidateNetworkDescriptor() {
		super("");
	}
	
	/**
	 * Copies ssid, bssid and type from the given descriptor; the token fields keep their defaults.
	 */
	public CandidateNetworkDescriptor(SSIDDescriptor ssidDescr, double rssi) {
		super(ssidDescr.getSsid(), ssidDescr.getBssid(), ssidDescr.getType());
		this.rssi = rssi;
	}

	public CandidateNetworkDescriptor(String ssid, String bssid, double rssi, String type) {
		super(ssid, bssid, type);
		this.rssi = rssi;
	}

	public double getRssi() {
		return rssi;
	}

	public void setRssi(double rssi) {
		this.rssi = rssi;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getTokenVerificationUrl() {
		return tokenVerificationUrl;
	}

	public void setTokenVerificationUrl(String tokenVerificationUrl) {
		this.tokenVerificationUrl = tokenVerificationUrl;
	}

	public String getLogoutUrl() {
		return logoutUrl;
	}

	public void setLogoutUrl(String logoutUrl) {
		this.logoutUrl = logoutUrl;
	}

	public String getDeviceMacAddressVerification() {
		return deviceMacAddressVerification;
	}

	public void setDeviceMacAddressVerification(String deviceMacAddressVerification) {
		this.deviceMacAddressVerification = deviceMacAddressVerification;
	}

	public int getGatewayRemoteLoginRespCode() {
		return gatewayRemoteLoginRespCode;
	}

	public void setGatewayRemoteLoginRespCode(int gatewayRemoteLoginRespCode) {
		this.gatewayRemoteLoginRespCode = gatewayRemoteLoginRespCode;
	}

	public long getTokenTimestamp() {
		return tokenTimestamp;
	}

	public void setTokenTimestamp(long tokenTimestamp) {
		this.tokenTimestamp = tokenTimestamp;
	}
}
