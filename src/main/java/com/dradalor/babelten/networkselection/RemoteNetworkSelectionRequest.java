/*
 * Data holder that Gson serializes into the body of the remote selection POST. Its field names
 * become the JSON keys, so renaming a field changes what the hub receives. The selection thread
 * fills every field through the full constructor.
 */
package com.dradalor.babelten.networkselection;

import java.util.ArrayList;

public class RemoteNetworkSelectionRequest
{
	private String appName = "";
	private String deviceMac = "";
	/**
	 * The selection thread sends this as an empty string.
	 */
	private String deviceContext = "";
	private String username = "";
	private String password = "";
	private double userLat = 0;
	private double userLng = 0;
	/**
	 * Holds the caller's list itself, not a copy, so changes made to that list before
	 * serialization appear in the JSON.
	 */
	private ArrayList<CandidateNetworkDescriptor> networkList = null;
	
	/**
	 * Gives Gson a no-argument constructor for reading this type; the field initializers then
	 * supply empty strings, zero coordinates and a null list.
	 */
	@SuppressWarnings("unused")
	private RemoteNetworkSelectionRequest() {
	}
	
	public RemoteNetworkSelectionRequest(String appName, String deviceMac, String deviceContext, String username, String password, double userLat, double userLng, ArrayList<CandidateNetworkDescriptor> networkList)
	{
		this.appName = appName;
		this.deviceMac = deviceMac;
		this.deviceContext = deviceContext;
		this.username = username;
		this.password = password;
		this.userLat = userLat;
		this.userLng = userLng;
		this.networkList = networkList;
	}

	public String getDeviceMac() {
		return deviceMac;
	}

	public void setDeviceMac(String deviceMac) {
		this.deviceMac = deviceMac;
	}

	public String getDeviceContext() {
		return deviceContext;
	}

	public void setDeviceContext(String deviceContext) {
		this.deviceContext = deviceContext;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public double getUserLat() {
		return userLat;
	}

	public void setUserLat(double userLat) {
		this.userLat = userLat;
	}

	public double getUserLng() {
		return userLng;
	}

	public void setUserLng(double userLng) {
		this.userLng = userLng;
	}

	public ArrayList<CandidateNetworkDescriptor> getNetworkList() {
		return networkList;
	}

	public void setNetworkList(ArrayList<CandidateNetworkDescriptor> networkList) {
		this.networkList = networkList;
	}
	
	public String getAppName() {
		return appName;
	}
	
	public void setAppName(String appName) {
		this.appName = appName;
	}
}
