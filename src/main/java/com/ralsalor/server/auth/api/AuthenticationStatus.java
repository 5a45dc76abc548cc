package com.ralsalor.server.auth.api;

/**
 * The outcome of an authentication step.
 */
public enum AuthenticationStatus {
	/** The login succeeded. */
	SUCCESS,
	/** The login failed; the realm gives up. */
	FAILURE,
	/** The client must answer a challenge. */
	CLIENT_INTERACTION_REQUIRED,
	/** The request is not meant for this realm. */
	REQUEST_NOT_RECOGNIZED
}
