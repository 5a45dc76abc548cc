/*
 * Binds the stripPortOffServiceName attribute of the spnego element; when the attribute is absent
 * the boolean keeps its default, false.
 */
package com.ralsalor.adapters.http.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** &lt;spnego stripPortOffServiceName/&gt; */
@XmlAccessorType(XmlAccessType.FIELD)
public class SPNEGOAuthentication extends AuthenticationScheme {

	@XmlAttribute
	protected boolean stripPortOffServiceName;

	public boolean isStripPortOffServiceName() {
		return stripPortOffServiceName;
	}
}
