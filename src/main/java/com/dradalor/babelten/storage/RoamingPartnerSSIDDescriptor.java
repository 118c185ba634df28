/*
 * Carries one roaming partner network as mutable fields with plain getters and setters and no
 * logic of its own. The text fields start as null and the coordinates as 0, and each keeps that
 * default until something sets it.
 */
package com.dradalor.babelten.storage;

/**
 * One roaming partner network. Gson fills it from the roaming lists, whose JSON keys are the field
 * names; loginType selects the login procedure for the ssid.
 */
public class RoamingPartnerSSIDDescriptor {

	private String type = null;
	private String ssid = null;
	private String loginType = null;
	private String key = null;
	private String realm = null;
	private String roamingProvider = null;
	/**
	 * Coordinates are numbers here, unlike the text lat and lon of DradalorLocationDescriptor. A
	 * value of 0 also stands for never set, and nothing tells the two cases apart.
	 */
	private double lat = 0;
	private double lng = 0;

	public RoamingPartnerSSIDDescriptor() { }

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getSsid() {
		return ssid;
	}
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
	public String getLoginType() {
		return loginType;
	}
	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getRealm() {
		return realm;
	}
	public void setRealm(String realm) {
		this.realm = realm;
	}
	public String getRoamingProvider() {
		return roamingProvider;
	}
	public void setRoamingProvider(String roamingProvider) {
		this.roamingProvider = roamingProvider;
	}
	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public double getLng() {
		return lng;
	}
	public void setLng(double lng) {
		this.lng = lng;
	}
}
