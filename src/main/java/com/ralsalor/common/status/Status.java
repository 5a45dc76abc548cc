/*
 * Builds a tree of outcomes: each node has its own severity, an optional code and message, and
 * children attached with add. getSeverity walks the whole subtree on every call and returns the
 * worst severity found. toJSON writes that derived severity at every node, so a SUCCESS parent
 * with an ERROR child prints ERROR.
 */
package com.ralsalor.common.status;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of an operation: a severity, a code and a message, with the statuses of its parts.
 * The severity of a status is the worst of its own and its children's.
 */
public class Status {

	/** In increasing order of gravity. */
	public enum Severity {
		/**
		 * Declaration order is the gravity scale: getSeverity compares with compareTo, which
		 * follows it, so reordering these constants changes which severity counts as worst.
		 */
		SUCCESS, WARNING, ERROR
	}

	private final Severity severity;
	private final String code;
	private final String message;
	private final List<Status> children = new ArrayList<Status>();

	private Status(Severity severity, String code, String message) {
		this.severity = severity;
		this.code = code;
		this.message = message;
	}

	public static Status createStatus(Severity severity) {
		return new Status(severity, null, null);
	}

	public static Status createStatus(Severity severity, String code, String message) {
		return new Status(severity, code, message);
	}

	public static Status createStatus(Throwable t) {
		// The code is the exception's simple class name, and the message falls back to toString
		// when getMessage is null; for example, new IOException() gives the code "IOException" and
		// the message "java.io.IOException".
		return new Status(Severity.ERROR, t.getClass().getSimpleName(), t.getMessage() != null ? t.getMessage() : t.toString());
	}

	public void add(Status status) {
		children.add(status);
	}

	public Severity getSeverity() {
		Severity worst = severity;
		for (Status child : children) {
			Severity childSeverity = child.getSeverity();
			if (childSeverity.compareTo(worst) > 0) {
				worst = childSeverity;
			}
		}
		return worst;
	}

	@SuppressWarnings("unchecked")
	private JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		json.put("severity", getSeverity().name());
		// A null code or message is left out rather than written as null, and "children" appears
		// only when there are children.
		if (code != null) json.put("code", code);
		if (message != null) json.put("message", message);
		if (!children.isEmpty()) {
			JSONArray array = new JSONArray();
			for (Status child : children) {
				array.add(child.toJSONObject());
			}
			json.put("children", array);
		}
		return json;
	}

	public String toJSON() {
		return toJSONObject().toString();
	}

	@Override
	public String toString() {
		return toJSON();
	}
}
