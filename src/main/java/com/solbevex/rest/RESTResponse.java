/*
 * Holds the outcome of one HTTP call as filled in by RESTRequestExecutor: body text, header map,
 * status code and two durations. The durations are milliseconds stored as doubles. connectionTime
 * covers connecting and sending, and totalExecTime also includes reading the body.
 */
package com.solbevex.rest;

import java.util.List;
import java.util.Map;

public class RESTResponse {

	private String body = null;
	private Map<String, List<String>> headerFields = null;
	private double totalExecTime = 0;
	private double connectionTime = 0;
	/**
	 * Stays 0 until setRespCode is called; the constructor does not take it, so the executor sets
	 * it after building the object.
	 */
	private int respCode = 0;

	public RESTResponse(Map<String, List<String>> headerFields, String body,
			double totalExecTime, double connectionTime) {
		this.body = body;
		this.headerFields = headerFields;
		this.totalExecTime = totalExecTime;
		this.connectionTime = connectionTime;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Map<String, List<String>> getHeaderFields() {
		return headerFields;
	}

	public void setHeaderFields(Map<String, List<String>> headerFields) {
		this.headerFields = headerFields;
	}

	public double getTotalExecTime() {
		return totalExecTime;
	}

	public void setTotalExecTime(double totalExecTime) {
		this.totalExecTime = totalExecTime;
	}

	public double getConnectionTime() {
		return connectionTime;
	}

	public void setConnectionTime(double connectionTime) {
		this.connectionTime = connectionTime;
	}

	public int getRespCode() {
		return respCode;
	}

	public void setRespCode(int respCode) {
		this.respCode = respCode;
	}

}
