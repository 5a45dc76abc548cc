/*
 * Login module with a fixed user list from the "users" option, parsed once in init into a
 * name-to-password map. login first looks for a script identity under "jsIdentity" and otherwise
 * compares the submitted username and password with the map. createIdentity then returns the
 * script identity or builds one from the stored name. logout clears both.
 */
package com.ralsalor.core.auth.ext;

import com.ralsalor.server.auth.api.BadConfigurationOptionException;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.RalsaLorLoginModuleBase;
import com.ralsalor.server.auth.api.UserIdentity;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Accepts the users that its "users" option lists as comma-separated name:password pairs, and an
 * identity that a script sets (with isUserAuthenticated 1). The identity's name is the user name.
 */
public class UsersLoginModule extends RalsaLorLoginModuleBase {

	private static final long serialVersionUID = 1L;

	public static final String USERS_OPTION = "users";

	private final Map<String, String> passwords = new HashMap<String, String>();
	private String username;
	private UserIdentity scriptIdentity;

	@Override
	public void init(Map<String, String> options) throws MissingConfigurationOptionException, BadConfigurationOptionException {
		String users = options.remove(USERS_OPTION);
		if (users == null) {
			throw new MissingConfigurationOptionException(USERS_OPTION);
		}
		// Blank entries are skipped, so "a:1,,b:2" yields two users. A repeated name keeps its
		// last password.
		for (String user : users.split(",")) {
			if (user.trim().isEmpty()) {
				continue;
			}
			// Only the first colon splits an entry, so a password may contain colons: "a:b:c"
			// gives name "a" and password "b:c".
			int colon = user.indexOf(':');
			// This rejects entries with no colon and entries with an empty name such as ":x". An
			// empty password, as in "a:", is accepted as "".
			if (colon <= 0) {
				throw new BadConfigurationOptionException(USERS_OPTION, " must list name:password pairs.");
			}
			passwords.put(user.substring(0, colon).trim(), user.substring(colon + 1).trim());
		}
	}

	@Override
	public boolean login(Map<String, Object> authenticationData) {
		Scriptable jsIdentity = (Scriptable) authenticationData.get("jsIdentity");
		if (jsIdentity != null) {
			// The script value is converted as a JavaScript number, and anything other than
			// exactly 1 is rejected, including an undefined property, which converts to NaN.
			if (Context.toNumber(jsIdentity.get("isUserAuthenticated", jsIdentity)) != 1) {
				return false;
			}
			scriptIdentity = new UserIdentity(null, jsIdentity);
			return true;
		}
		String name = (String) authenticationData.get("username");
		// An unknown name finds no password, so the comparison below fails and login returns
		// false.
		String password = passwords.get(name);
		if (password != null && password.equals(authenticationData.get("password"))) {
			username = name;
			return true;
		}
		return false;
	}

	@Override
	public UserIdentity createIdentity(String loginModule) {
		if (scriptIdentity != null) {
			// The script identity takes the module name only when the identity is created, not
			// when login succeeds.
			scriptIdentity.loginModule = loginModule;
			return scriptIdentity;
		}
		// The stored user name serves as both the identity's id and its display name.
		return new UserIdentity(loginModule, username, username, null, null, null);
	}

	@Override
	public void logout() {
		username = null;
		scriptIdentity = null;
	}
}
