package com.ralsalor.server.integration.api;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Turns JSON into script objects.
 */
public class JSObjectConverter {

	/** The standard objects that the converted objects and arrays take their prototypes from. */
	private static final ScriptableObject SHARED_SCOPE;

	static {
		Context cx = Context.enter();
		try {
			SHARED_SCOPE = cx.initSafeStandardObjects(null, true);
		} finally {
			Context.exit();
		}
	}

	/** @return a new, empty script object */
	public static Scriptable newObject() {
		Context cx = Context.enter();
		try {
			return cx.newObject(SHARED_SCOPE);
		} finally {
			Context.exit();
		}
	}

	/** @return the JSON object or array as a script object or array */
	public static Scriptable jsonToScriptable(JSONArtifact json) {
		Context cx = Context.enter();
		try {
			return (Scriptable) toScript(cx, json);
		} finally {
			Context.exit();
		}
	}

	/** @return the script value as indented JSON text */
	public static String toFormattedJSONString(Scriptable object) {
		Context cx = Context.enter();
		try {
			return (String) NativeJSON.stringify(cx, SHARED_SCOPE, object, null, "  ");
		} finally {
			Context.exit();
		}
	}

	private static Object toScript(Context cx, Object value) {
		if (value instanceof JSONObject) {
			Scriptable object = cx.newObject(SHARED_SCOPE);
			for (Object o : ((JSONObject) value).entrySet()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
				object.put(String.valueOf(entry.getKey()), object, toScript(cx, entry.getValue()));
			}
			return object;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			Object[] elements = new Object[array.size()];
			for (int i = 0; i < elements.length; i++) {
				elements[i] = toScript(cx, array.get(i));
			}
			return cx.newArray(SHARED_SCOPE, elements);
		}
		return value;
	}
}
