package com.ralsalor.server.auth.api;

import com.ralsalor.server.util.JSONUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Scriptable;

/**
 * An identity proven to a login module, or the credentials used to reach a back end.
 */
public class UserIdentity implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The login module that proved the identity, or a label such as "connect-as". */
	public String loginModule;
	public String name;
	public String displayName;
	public Map<String, Object> attributes;
	public Set<String> roles;
	public String password;

	public UserIdentity(String loginModule, String name, String displayName, Map<String, Object> attributes,
			Set<String> roles, String password) {
		this.loginModule = loginModule;
		this.name = name;
		this.displayName = displayName;
		this.attributes = attributes;
		this.roles = roles;
		this.password = password;
	}

	/**
	 * An identity described by a script object: userId, displayName, credentials (the password)
	 * and attributes.
	 */
	public UserIdentity(String loginModule, Scriptable jsIdentity) {
		this(loginModule, toString(JSONUtils.getValue(jsIdentity, "userId", true)),
				toString(JSONUtils.getValue(jsIdentity, "displayName", false)), new HashMap<String, Object>(), null,
				toString(JSONUtils.getValue(jsIdentity, "credentials", false)));
		if (displayName == null) {
			displayName = name;
		}
		Scriptable jsAttributes = (Scriptable) JSONUtils.getValue(jsIdentity, "attributes", false);
		if (jsAttributes != null) {
			for (Object id : jsAttributes.getIds()) {
				attributes.put(id.toString(), toString(JSONUtils.getValue(jsAttributes, id.toString(), false)));
			}
		}
	}

	private static String toString(Object value) {
		return value == null ? null : value.toString();
	}

	@Override
	public String toString() {
		return "UserIdentity[" + loginModule + ": " + name + "]";
	}
}
