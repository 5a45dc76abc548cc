package com.ralsalor.gadgets;

/**
 * An application's data is not usable.
 */
public class GadgetRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public GadgetRuntimeException(String message) {
		super(message);
	}
}
