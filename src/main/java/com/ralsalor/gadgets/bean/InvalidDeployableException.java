/*
 * A checked exception whose message is the fixed text of a Code. The two-argument form adds the
 * cause's message after a space and keeps the cause.
 */
package com.ralsalor.gadgets.bean;

/**
 * An uploaded archive is not a deployable application.
 */
public class InvalidDeployableException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum Code {
		UNKNOWN("The archive is empty or not an application."),
		MISSING_META_FOLDER("The archive has no meta folder."),
		MISSING_DEPLOYMENT_DATA_FILE("The archive has no meta/deployment.data file."),
		MISSING_WWW_FOLDER("The archive has no www folder."),
		INVALID_DEPLOYMENT_DATA_FILE("The meta/deployment.data file is not valid."),
		MISSING_PREVIEW_FOLDER("The archive has no preview folder.");

		private final String message;

		private Code(String message) {
			this.message = message;
		}
	}

	public InvalidDeployableException(Code code) {
		super(code.message);
	}

	public InvalidDeployableException(Code code, Throwable cause) {
		// The cause's message is read here, so a null cause throws NullPointerException.
		super(code.message + " " + cause.getMessage(), cause);
	}
}
