/*
 * Holds the fields of one hotspot location as plain strings, and every field has a getter and a
 * setter that store and return the value unchanged, with no checks or trimming. The only computed
 * member reads the lat and lon strings as doubles and gives 0.0 for either one it can't read.
 * Since nothing is checked when a value is set, any field may still be null when it is read.
 */
package com.dradalor.babelten.storage;

/**
 * One hotspot location. Gson fills it from the location lists, whose JSON keys are the field
 * names; all values are kept as text, including lat and lon.
 */
public class DradalorLocationDescriptor {

	/**
	 * Every field starts null and keeps that value until a setter or a reflective filler writes
	 * it, so a source that omits a key leaves its field null.
	 */
	private String id = null;
	private String mac = null;
	private String ipu = null;
	private String ipr = null;
	private String gw = null;
	private String vendor = null;
	private String name = null;
	private String groupname = null;
	private String ssid = null;
	private String type = null;
	private String address = null;
	private String city = null;
	private String comune = null;
	private String province = null;
	private String region = null;
	private String zip = null;
	private String country = null;
	/**
	 * Latitude and longitude are kept as text here. getLat and getLon return that text unchanged,
	 * and getDoubleCoordinates is the only place they become numbers.
	 */
	private String lat = null;
	private String lon = null;
	private String active = null;
	private String copertura = null;
	private String rivendita = null;
	private String protocollo = null;
	private String image = null;
	private String map = null;
	private String sito = null;
	private String voip = null;
	private String group = null;
	private String sirac = null;
	private String perc = null;
	private String sloc = null;
	private String visible = null;

	/**
	 * This no-argument constructor sets nothing, so a reflective filler can build the object first
	 * and write the fields afterwards.
	 */
	public DradalorLocationDescriptor() { }

	/**
	 * Returns {latitude, longitude} parsed from lat and lon; a missing or unreadable value gives
	 * 0.0, and a decimal comma is accepted.
	 */
	public double[] getDoubleCoordinates() {
		// Each coordinate is parsed on its own, so lat "45,07" with lon null gives {45.07, 0.0},
		// and one unreadable value does not spoil the other.
		return new double[] { parseCoordinate(lat), parseCoordinate(lon) };
	}

	/**
	 * Any failure is caught and gives 0.0. That covers a null value failing at trim and text that
	 * is not a number, so a result of 0.0 cannot tell a real zero from an unreadable value.
	 */
	private static double parseCoordinate(String value) {
		try {
			// The comma is swapped before parsing, so " 7,6861 " trims to "7,6861", becomes
			// "7.6861" and parses to 7.6861. Text such as "1.234,5" becomes "1.234.5", fails to
			// parse and gives 0.0.
			return Double.parseDouble(value.trim().replace(',', '.'));
		} catch (Exception e) {
			return 0.0;
		}
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public String getMac() {
		return mac;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getIpu() {
		return ipu;
	}
	public void setIpu(String ipu) {
		this.ipu = ipu;
	}

	public String getIpr() {
		return ipr;
	}
	public void setIpr(String ipr) {
		this.ipr = ipr;
	}

	public String getGw() {
		return gw;
	}
	public void setGw(String gw) {
		this.gw = gw;
	}

	public String getVendor() {
		return vendor;
	}
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getGroupname() {
		return groupname;
	}
	public void setGroupname(String groupname) {
		this.groupname = groupname;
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

	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}

	public String getComune() {
		return comune;
	}
	public void setComune(String comune) {
		this.comune = comune;
	}

	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}

	public String getRegion() {
		return region;
	}
	public void setRegion(String region) {
		this.region = region;
	}

	public String getZip() {
		return zip;
	}
	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}

	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}
	public void setLon(String lon) {
		this.lon = lon;
	}

	/**
	 * active, and visible further down, are plain text, so callers compare strings here instead of
	 * reading booleans.
	 */
	public String getActive() {
		return active;
	}
	public void setActive(String active) {
		this.active = active;
	}

	public String getCopertura() {
		return copertura;
	}
	public void setCopertura(String copertura) {
		this.copertura = copertura;
	}

	public String getRivendita() {
		return rivendita;
	}
	public void setRivendita(String rivendita) {
		this.rivendita = rivendita;
	}

	public String getProtocollo() {
		return protocollo;
	}
	public void setProtocollo(String protocollo) {
		this.protocollo = protocollo;
	}

	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}

	public String getMap() {
		return map;
	}
	public void setMap(String map) {
		this.map = map;
	}

	public String getSito() {
		return sito;
	}
	public void setSito(String sito) {
		this.sito = sito;
	}

	public String getVoip() {
		return voip;
	}
	public void setVoip(String voip) {
		this.voip = voip;
	}

	public String getGroup() {
		return group;
	}
	public void setGroup(String group) {
		this.group = group;
	}

	public String getSirac() {
		return sirac;
	}
	public void setSirac(String sirac) {
		this.sirac = sirac;
	}

	public String getPerc() {
		return perc;
	}
	public void setPerc(String perc) {
		this.perc = perc;
	}

	public String getSloc() {
		return sloc;
	}
	public void setSloc(String sloc) {
		this.sloc = sloc;
	}

	public String getVisible() {
		return visible;
	}
	public void setVisible(String visible) {
		this.visible = visible;
	}
}
