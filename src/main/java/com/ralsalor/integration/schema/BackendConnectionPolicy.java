package com.ralsalor.integration.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The connection policy of an adapter's back end, read from the adapter's XML: how many requests
 * may run at once (attribute maxConcurrentConnectionsPerNode, 0 for no limit), and what each kind
 * of back end adds.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class BackendConnectionPolicy {

	@XmlAttribute
	protected int maxConcurrentConnectionsPerNode;

	public int getMaxConcurrentConnectionsPerNode() {
		return maxConcurrentConnectionsPerNode;
	}
}
