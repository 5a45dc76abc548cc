/*
 * Binds staticResources to its resource children, each tying URL patterns to a security test.
 */
package com.ralsalor.core.auth.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** &lt;staticResources&gt;: the resources the configuration protects. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceList {

	/**
	 * Empty, not null, when no resource is declared.
	 */
	protected List<ResourceType> resource = new ArrayList<ResourceType>();

	public List<ResourceType> getResource() {
		return resource;
	}
}
