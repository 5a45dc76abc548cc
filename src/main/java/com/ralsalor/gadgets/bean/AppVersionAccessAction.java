package com.ralsalor.gadgets.bean;

/**
 * What an access rule does to a version of an application: block it, or notify its users.
 */
public enum AppVersionAccessAction {
	BLOCK("block"), NOTIFY("notify");

	private final String id;

	private AppVersionAccessAction(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
