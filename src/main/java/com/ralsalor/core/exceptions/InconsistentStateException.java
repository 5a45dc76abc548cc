package com.ralsalor.core.exceptions;

/**
 * The server's state (in memory, on disk, in the database) does not agree with itself.
 */
public class InconsistentStateException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InconsistentStateException(String message, Throwable cause) {
		super(message, cause);
	}
}
