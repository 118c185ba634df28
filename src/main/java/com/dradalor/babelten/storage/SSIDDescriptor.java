/*
 * Holds one network name, an optional bssid and a category tag taken from the four string
 * constants; equality looks only at the name.
 */
package com.dradalor.babelten.storage;

public class SSIDDescriptor 
{
	public static String DRADALOR_SSID = "dradalor-ssid" ;
	public static String DRADALOR_SSID_REMOTE_LOGIN = "dradalor-ssid-remotelogin" ;
	public static String OTHER_SSID = "other-ssid" ;
	public static String DRADALOR_ROAMING_SSID = "dradalor-roaming-ssid" ;
	
	private String ssid = "" ;
	private String bssid = "" ;
	private String type = DRADALOR_SSID ;
	
	/**
	 * Gson uses this constructor, so entries whose JSON lacks type keep the DRADALOR_SSID
	 * default.
	 */
	public SSIDDescriptor() { }
	
	/**
	 * A bare SSID is tagged OTHER_SSID, unlike the no-argument constructor, which keeps
	 * DRADALOR_SSID.
	 */
	public SSIDDescriptor(String ssid) 
	{
		this.ssid = ssid ;
		this.type = OTHER_SSID ;
	}
	
	public SSIDDescriptor(String ssid, String type) 
	{
		this.ssid = ssid ;
		this.type = type ;
	}
	
	public SSIDDescriptor(String ssid, String bssid, String type) 
	{
		this.ssid = ssid ;
		this.bssid = bssid ;
		this.type = type ;
	}
	
	public String getSsid() {
		return ssid;
	}
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Compares only ssid, so "Home" tagged dradalor-ssid equals "Home" tagged other-ssid. other
	 * must be an SSIDDescriptor or the cast throws ClassCastException, and a null ssid on this
	 * side gives false.
	 */
	@Override
	public boolean equals(Object other)
	{
		boolean value = false ;
		if(other != null && ssid != null)
		{
			SSIDDescriptor descrObj = (SSIDDescriptor) other ;
			String otherSsid = descrObj.getSsid();
			value = ssid.equals(otherSsid);
		}
		return value ;
	}
	
	@Override
	public String toString()
	{
		// Example: "Home" tagged other-ssid prints as Home[other-ssid].
		return (ssid + "[" + type + "]") ;
	}

	public String getBssid() {
		return bssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}
}
