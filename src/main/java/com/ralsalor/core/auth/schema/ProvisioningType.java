package com.ralsalor.core.auth.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/** How a device's identity is provisioned: "auto" or "none". */
@XmlEnum
public enum ProvisioningType {
	@XmlEnumValue("auto") AUTO,
	@XmlEnumValue("none") NONE
}
