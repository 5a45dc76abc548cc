/*
 * Immutable holder of a device's id, operating system and model. All three are set once in the
 * constructor and exposed through getters.
 */
package com.ralsalor.core.auth.ext;

/**
 * A client's mobile device.
 */
public class Device {

	private final String id;
	private final String os;
	private final String model;

	public Device(String id, String os, String model) {
		this.id = id;
		this.os = os;
		this.model = model;
	}

	public String getId() {
		return id;
	}

	public String getOs() {
		return os;
	}

	public String getModel() {
		return model;
	}
}
