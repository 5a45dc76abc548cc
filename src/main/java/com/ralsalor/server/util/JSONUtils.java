package com.ralsalor.server.util;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Reads the properties of script objects as Java values.
 */
public class JSONUtils {

	/**
	 * @return the property: a script string as a String, a script object as a Scriptable, a
	 * wrapped Java object unwrapped; null when it is missing, undefined or null (or src is null)
	 * @throws IllegalArgumentException when a mandatory property is missing
	 */
	public static Object getValue(Scriptable src, String name, boolean isMandatory) {
		Object value = src == null ? null : ScriptableObject.getProperty(src, name);
		if (value == Scriptable.NOT_FOUND || value instanceof Undefined) {
			value = null;
		} else if (value instanceof CharSequence) {
			value = value.toString();
		} else if (value instanceof NativeJavaObject) {
			value = ((NativeJavaObject) value).unwrap();
		}
		if (value == null && isMandatory) {
			throw new IllegalArgumentException("The mandatory parameter '" + name + "' is missing.");
		}
		return value;
	}
}
