/*
 * Binds testDeviceId and its provisioningType attribute.
 */
package com.ralsalor.core.auth.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** &lt;testDeviceId provisioningType&gt; */
@XmlAccessorType(XmlAccessType.FIELD)
public class TestDeviceIdType {

	/**
	 * Defaults to NONE when the attribute is absent; SecurityEntry then picks the no-provisioning
	 * device realm, and auto picks the autoprovisioning one.
	 */
	@XmlAttribute
	protected ProvisioningType provisioningType = ProvisioningType.NONE;

	public ProvisioningType getProvisioningType() {
		return provisioningType;
	}
}
