/*
 * Binds a customSecurityTest element: the inherited name plus its test children.
 */
package com.ralsalor.core.auth.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** &lt;customSecurityTest name&gt; with its &lt;test&gt;s. */
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomSecurityTestType extends SecurityTestType {

	/**
	 * Starts empty, so a test without test children gives an empty list, not null.
	 */
	protected List<TestType> test = new ArrayList<TestType>();

	public List<TestType> getTest() {
		return test;
	}
}
