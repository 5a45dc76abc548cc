package com.ralsalor.gadgets;

import com.ralsalor.gadgets.utils.GadgetsMessages;

/**
 * A failure about an application that names what happened (a GadgetsMessages constant) and to
 * which application.
 */
public class GadgetInstumentedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param messageId what happened
	 * @param argument the application it happened to
	 */
	public GadgetInstumentedException(String message, Throwable cause, GadgetsMessages messageId, String argument) {
		super(message, cause);
	}
}
