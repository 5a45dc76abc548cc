package com.ralsalor.gadgets;

import com.ralsalor.gadgets.utils.GadgetsMessages;

/**
 * A failure about an application that names what happened (a GadgetsMessages constant) and to
 * which application.
 */
public class GadgetInstumentedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final GadgetsMessages messageId;
	private final String argument;

	public GadgetInstumentedException(String message, Throwable cause, GadgetsMessages messageId, String argument) {
		super(message, cause);
		this.messageId = messageId;
		this.argument = argument;
	}

	public GadgetsMessages getMessageId() {
		return messageId;
	}

	public String getArgument() {
		return argument;
	}
}
