package com.ralsalor.gadgets.utils;

import com.ralsalor.gadgets.GFWProps;

/**
 * Access to the services of the applications' side.
 */
public class GadgetUtils {

	private static final GFWProps props = new GFWProps();

	public static GFWProps getProps() {
		return props;
	}
}
