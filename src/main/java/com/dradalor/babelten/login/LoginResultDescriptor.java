package com.dradalor.babelten.login;

/**
 * Outcome of a login procedure: a reason of -1 means success, any other value is one of the
 * thread's error constants; code and msg go into the WiFi error log.
 */
public class LoginResultDescriptor {

	private int reason;
	private int code;
	private String msg;

	public LoginResultDescriptor(int reason, int code, String msg) {
		this.reason = reason;
		this.code = code;
		this.msg = msg;
	}

	public int getReason() {
		return reason;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	@Override
	public String toString() {
		return "LoginResultDescriptor[reason=" + reason + ", code=" + code + ", msg=" + msg + "]";
	}
}
