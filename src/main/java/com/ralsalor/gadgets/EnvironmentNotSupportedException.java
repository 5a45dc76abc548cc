package com.ralsalor.gadgets;

/**
 * The request does not apply to the application's environment.
 */
public class EnvironmentNotSupportedException extends Exception {

	private static final long serialVersionUID = 1L;

	public EnvironmentNotSupportedException(String message) {
		super(message);
	}
}
