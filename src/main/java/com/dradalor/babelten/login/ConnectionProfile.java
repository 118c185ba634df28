/*
 * Holds an SSID name and an interface index, starting as an empty string and -1.
 */
package com.dradalor.babelten.login;

class ConnectionProfile {

	public String ssidName;
	public int interfaceIndex;
	
	public ConnectionProfile() {
		ssidName = new String();
		interfaceIndex = -1;
	}
	

}
