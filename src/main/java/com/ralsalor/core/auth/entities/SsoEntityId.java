/*
 * Composite key built from three strings and compared by value. equals and hashCode both use all
 * three fields and treat nulls as equal to each other, so instances behave consistently as hash or
 * persistence keys. It is Serializable with a fixed serialVersionUID.
 */
package com.ralsalor.core.auth.entities;

import java.io.Serializable;

/**
 * The key of an SSO login context: the device, the device's login module and the SSO login module.
 */
public class SsoEntityId implements Serializable {

	private static final long serialVersionUID = 1L;

	private String deviceId;
	private String deviceLoginModule;
	private String ssoLoginModule;

	public SsoEntityId() {
	}

	@Override
	public boolean equals(Object obj) {
		// The instanceof test lets a subclass instance compare equal to this one.
		if (!(obj instanceof SsoEntityId)) {
			return false;
		}
		SsoEntityId other = (SsoEntityId) obj;
		return equal(deviceId, other.deviceId) && equal(deviceLoginModule, other.deviceLoginModule)
				&& equal(ssoLoginModule, other.ssoLoginModule);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		int result = 1;
		result = 31 * result + (deviceId == null ? 0 : deviceId.hashCode());
		result = 31 * result + (deviceLoginModule == null ? 0 : deviceLoginModule.hashCode());
		return 31 * result + (ssoLoginModule == null ? 0 : ssoLoginModule.hashCode());
	}

	@Override
	public String toString() {
		// Fields are joined with "::", and a null field prints as "null".
		return deviceId + "::" + deviceLoginModule + "::" + ssoLoginModule;
	}
}
