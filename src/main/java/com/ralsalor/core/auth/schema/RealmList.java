/*
 * Binds the realms element to its realm children, in document order.
 */
package com.ralsalor.core.auth.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** &lt;realms&gt; */
@XmlAccessorType(XmlAccessType.FIELD)
public class RealmList {

	/**
	 * Empty, not null, when the element has no realm children.
	 */
	protected List<RealmType> realm = new ArrayList<RealmType>();

	public List<RealmType> getRealm() {
		return realm;
	}
}
