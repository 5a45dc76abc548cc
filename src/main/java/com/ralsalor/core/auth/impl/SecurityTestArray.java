package com.ralsalor.core.auth.impl;

import java.util.ArrayList;

/**
 * The ordered entries of a named security test, or of one step of a protected resource.
 */
public class SecurityTestArray extends ArrayList<SecurityEntry> {

	private static final long serialVersionUID = 1L;

	private final String name;

	public SecurityTestArray(String name) {
		this.name = name;
	}

	/** A test that starts with the entries of base (none when base is null). */
	public SecurityTestArray(SecurityTestArray base, String name) {
		this(name);
		if (base != null) {
			addAll(base);
		}
	}

	public String getName() {
		return name;
	}

	/** @return the realm that proves the user, or null */
	public String getUserRealm() {
		for (SecurityEntry entry : this) {
			if (entry.getType() == SecurityEntry.Type.USER_AUTH) {
				return entry.getName();
			}
		}
		return null;
	}
}
