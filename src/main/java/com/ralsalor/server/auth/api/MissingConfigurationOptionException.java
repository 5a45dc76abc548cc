package com.ralsalor.server.auth.api;

/**
 * A required option of an authenticator or login module is not given.
 */
public class MissingConfigurationOptionException extends Exception {

	private static final long serialVersionUID = 1L;

	public final String optionName;

	public MissingConfigurationOptionException(String optionName) {
		super("The required option '" + optionName + "' is missing.");
		this.optionName = optionName;
	}
}
