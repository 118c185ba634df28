package com.dradalor.babelten.login;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the WISPAccessGatewayParam XML of a WISPr gateway. It keeps the trimmed text of
 * MessageType, ResponseCode, LoginURL, LogoffURL, LoginResultsURL, NextURL and Delay wherever they
 * appear (Redirect, Proxy, AuthenticationReply, ...). Element names match without case or
 * namespace prefix; an absent or empty element leaves its getter null.
 */
public class WISPrInfoHandler extends DefaultHandler {

	private String messageType = null;
	private String responseCode = null;
	private String loginURL = null;
	private String logoffurl = null;
	private String loginresultsurl = null;
	private String nexturl = null;
	private String delay = null;

	private StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// The parser may deliver the text of one element in several chunks.
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = (localName != null && localName.length() > 0) ? localName : qName;
		if (name == null)
			name = "";
		name = name.substring(name.indexOf(':') + 1);
		String value = text.toString().trim();
		text.setLength(0);

		if (value.length() == 0)
			return;

		if (name.equalsIgnoreCase("MessageType"))
			messageType = value;
		else if (name.equalsIgnoreCase("ResponseCode"))
			responseCode = value;
		else if (name.equalsIgnoreCase("LoginURL"))
			loginURL = value;
		else if (name.equalsIgnoreCase("LogoffURL"))
			logoffurl = value;
		else if (name.equalsIgnoreCase("LoginResultsURL"))
			loginresultsurl = value;
		else if (name.equalsIgnoreCase("NextURL"))
			nexturl = value;
		else if (name.equalsIgnoreCase("Delay"))
			delay = value;
	}

	public String getMessageType() {
		return messageType;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public String getLoginURL() {
		return loginURL;
	}

	public String getLogoffurl() {
		return logoffurl;
	}

	public String getLoginresultsurl() {
		return loginresultsurl;
	}

	public String getNexturl() {
		return nexturl;
	}

	public String getDelay() {
		return delay;
	}
}
