/*
 * Common base of the three kinds of security test, holding the name by which resources refer to a
 * test.
 */
package com.ralsalor.core.auth.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** A named security test. */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class SecurityTestType {

	@XmlAttribute(required = true)
	protected String name;

	public String getName() {
		return name;
	}
}
