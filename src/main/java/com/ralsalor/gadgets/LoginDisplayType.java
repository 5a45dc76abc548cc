package com.ralsalor.gadgets;

/**
 * How an application shows its login: embedded in its pages, or as a popup.
 */
public enum LoginDisplayType {
	EMBEDDED, POPUP;

	/** @return the type named (case-insensitively), EMBEDDED when none is */
	public static LoginDisplayType get(String name) {
		return name == null ? EMBEDDED : valueOf(name.trim().toUpperCase());
	}
}
