package com.ralsalor.server.auth.impl;

import com.ralsalor.server.auth.api.AuthenticationResult;

/**
 * Ends the processing of a request for authentication's sake: with a result, its JSON is sent to
 * the client; without one, the response is already written.
 */
public class RalsaLorAuthenticationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final AuthenticationResult result;

	public RalsaLorAuthenticationException() {
		this(null);
	}

	public RalsaLorAuthenticationException(AuthenticationResult result) {
		super(result == null ? "The response is written" : result.toString());
		this.result = result;
	}

	public AuthenticationResult getResult() {
		return result;
	}
}
