package com.weltarix.p2p.impl;

/**
 * Auth state of one connection. When auth is used, getAuthMsg() is sent to the device on connect
 * and its reply, "auth:ok" or "auth:<error>", decides whether the connection may be used.
 */
public class RecoAuth {
	private static final String AUTH_PREFIX = "auth:";
	private boolean usedAuth = false;
	private boolean authChecked = false;
	private boolean authSuccess = false;
	private String errMsg = "";

	public void setUsedAuth(boolean usedAuth) {
		this.usedAuth = usedAuth;
	}

	public boolean isUsedAuth() {
		return usedAuth;
	}

	public boolean checkAuth() {
		return !usedAuth || (authChecked && authSuccess);
	}

	public void clearState() {
		authChecked = false;
		authSuccess = false;
		errMsg = "";
	}

	public boolean parseAuthResult(String reply) {
		if (reply == null || !reply.startsWith(AUTH_PREFIX)) {
			return false;
		}
		String result = reply.substring(AUTH_PREFIX.length());
		authChecked = true;
		authSuccess = "ok".equals(result);
		errMsg = authSuccess ? "" : result;
		return true;
	}

	public boolean isAuthSuccess() {
		return authSuccess;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public String getAuthMsg() {
		return AUTH_PREFIX + "request";
	}
}
