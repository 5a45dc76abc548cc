package com.ralsalor.gadgets.utils;

/**
 * What an instrumented failure about an application means.
 */
public enum GadgetsMessages {
	GADGET_NOT_FOUND
}
