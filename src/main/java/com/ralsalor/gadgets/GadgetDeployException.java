/*
 * An unchecked exception that keeps the failed deployment's Status, with the status's JSON form as
 * its message.
 */
package com.ralsalor.gadgets;

import com.ralsalor.common.status.Status;

/**
 * A deployment failed; its status says why.
 */
public class GadgetDeployException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Status status;

	public GadgetDeployException(Status status) {
		super(status.toJSON());
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}
}
