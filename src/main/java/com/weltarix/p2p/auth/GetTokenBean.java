package com.weltarix.p2p.auth;

/**
 * The token server's reply: success is 1 when data holds a token, otherwise message says why.
 */
public class GetTokenBean {
	private int success;
	private String message;
	private Data data;

	public int getSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public Data getData() {
		return data;
	}

	public static class Data {
		private String token;

		public String getToken() {
			return token;
		}
	}
}
