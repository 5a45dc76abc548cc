package com.ralsalor.server.auth.api;

import com.ibm.json.java.JSONObject;

/**
 * The status of an authentication step, with the JSON (challenge or failure) sent to the client.
 */
public class AuthenticationResult {

	private final AuthenticationStatus status;
	private JSONObject json;

	private AuthenticationResult(AuthenticationStatus status) {
		this.status = status;
	}

	public static AuthenticationResult createFrom(AuthenticationStatus status) {
		return new AuthenticationResult(status);
	}

	public AuthenticationStatus getStatus() {
		return status;
	}

	public JSONObject getJson() {
		return json;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}

	@Override
	public String toString() {
		return status + (json == null ? "" : " " + json);
	}
}
