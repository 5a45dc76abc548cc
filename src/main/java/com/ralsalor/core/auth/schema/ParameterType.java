/*
 * Binds a parameter of a realm or login module, whose value may come from its value attribute or
 * its text.
 */
package com.ralsalor.core.auth.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/** &lt;parameter name value&gt;, or &lt;parameter name&gt;content&lt;/parameter&gt; */
@XmlAccessorType(XmlAccessType.FIELD)
public class ParameterType {

	@XmlAttribute(required = true)
	protected String name;
	@XmlAttribute
	protected String value;
	/**
	 * Holds the element's text. Both this and value may be set, and neither getter chooses between
	 * them.
	 */
	@XmlValue
	protected String content;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getContent() {
		return content;
	}
}
