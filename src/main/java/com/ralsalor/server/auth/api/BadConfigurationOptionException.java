package com.ralsalor.server.auth.api;

/**
 * An option of an authenticator or login module has a value it cannot use.
 */
public class BadConfigurationOptionException extends Exception {

	private static final long serialVersionUID = 1L;

	public final String optionName;
	private final String reasoning;

	public BadConfigurationOptionException(String optionName, String reasoning) {
		super("Option '" + optionName + "'" + reasoning);
		this.optionName = optionName;
		this.reasoning = reasoning;
	}

	/** Why the value is bad, worded to follow the option's quoted name. */
	public String getReasoning() {
		return reasoning;
	}
}
