package com.ralsalor.server.integration.api;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Scriptable;

/**
 * What a procedure returns: its data, whether it succeeded, and the messages that say why not.
 * A new result is a success.
 */
public class InvocationResult {

	private final Scriptable data;
	private boolean success = true;
	private final List<String> errorMessages = new ArrayList<String>();
	private final List<String> infoMessages = new ArrayList<String>();

	public InvocationResult() {
		this(JSObjectConverter.newObject());
	}

	public InvocationResult(Scriptable data) {
		this.data = data;
	}

	public Scriptable getData() {
		return data;
	}

	public void putData(String key, Object value) {
		data.put(key, data, value);
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void addErrorMessage(String message) {
		errorMessages.add(message);
	}

	public List<String> getErrorMessages() {
		return errorMessages;
	}

	public void addInfoMessage(String message) {
		infoMessages.add(message);
	}

	/** @return why the procedure failed, or an empty text when it succeeded */
	public String getFailure() {
		return success ? "" : errorMessages.toString();
	}

	@Override
	public String toString() {
		return (success ? "success" : "failure " + errorMessages);
	}
}
