package com.ralsalor.core.auth.impl;

import com.ralsalor.core.auth.schema.TestAppAuthenticityType;
import com.ralsalor.core.auth.schema.TestDeviceIdType;
import com.ralsalor.core.auth.schema.TestType;
import com.ralsalor.core.auth.schema.TestUserType;
import com.ralsalor.core.auth.schema.ProvisioningType;

/**
 * One realm that a security test checks, with the step it is checked in and what it proves.
 */
public class SecurityEntry {

	public enum Type {
		APP_AUTHENTICITY, DEVICE_AUTH, USER_AUTH, CUSTOM
	}

	private final String name;
	private final short step;
	private final Type type;

	/** An entry of a custom test: the internal user ID entry proves the user. */
	public SecurityEntry(TestType test) {
		this(test.getRealm(), (short) 1, Boolean.TRUE.equals(test.isIsInternalUserID()) ? Type.USER_AUTH : Type.CUSTOM);
	}

	public SecurityEntry(TestAppAuthenticityType test, String realmName) {
		this(realmName, (short) 1, Type.APP_AUTHENTICITY);
	}

	/** The device realm that matches the provisioning type. */
	public SecurityEntry(TestDeviceIdType test) {
		this(test.getProvisioningType() == ProvisioningType.AUTO ? LoginConfigurationService.DEFAULT_AUTOPROV_DEVICE_REALM
				: LoginConfigurationService.DEFAULT_NOPROV_DEVICE_REALM, (short) 1, Type.DEVICE_AUTH);
	}

	public SecurityEntry(TestUserType test, short step) {
		this(test.getRealm(), step, Type.USER_AUTH);
	}

	private SecurityEntry(String name, short step, Type type) {
		this.name = name;
		this.step = step;
		this.type = type;
	}

	/** @return the name of the realm */
	public String getName() {
		return name;
	}

	public short getStep() {
		return step;
	}

	public Type getType() {
		return type;
	}

	@Override
	public String toString() {
		return name + "(" + type + ", step " + step + ")";
	}
}
