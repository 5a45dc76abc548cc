package com.ralsalor.core.auth.api;

import com.ralsalor.console.application.Services;
import com.ralsalor.core.auth.impl.LoginConfigurationService;
import com.ralsalor.core.auth.impl.SecurityEntry;
import com.ralsalor.core.auth.impl.SecurityTestArray;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * A resource together with the security test that protects it: the realms of the test, grouped
 * in the steps they are checked in, and the URL patterns of the paths that are the resource.
 */
public class ProtectedResource {

	/** The kind of client an application's resource serves. */
	public enum Type {
		WEB, MOBILE, MOBILE_STRONG
	}

	private final String resourceId;
	private final List<Pattern> urlPatterns = new ArrayList<Pattern>();
	private final List<SecurityTestArray> securitySteps = new ArrayList<SecurityTestArray>();
	private SecurityEntry userRealm;
	private String invalidReason;

	private ProtectedResource(String resourceId, String securityTestName, String patterns, SecurityTestArray test) {
		this.resourceId = resourceId;
		if (patterns != null) {
			for (String pattern : patterns.split(",")) {
				if (!pattern.trim().isEmpty()) {
					urlPatterns.add(Pattern.compile(Pattern.quote(pattern.trim()).replace("*", "\\E.*\\Q")));
				}
			}
		}
		if (test == null) {
			invalidReason = "The security test '" + securityTestName + "' of resource '" + resourceId + "' is not defined.";
			return;
		}
		TreeMap<Short, SecurityTestArray> steps = new TreeMap<Short, SecurityTestArray>();
		for (SecurityEntry entry : test) {
			SecurityTestArray step = steps.get(entry.getStep());
			if (step == null) {
				step = new SecurityTestArray(test.getName());
				steps.put(entry.getStep(), step);
			}
			step.add(entry);
			if (userRealm == null && entry.getType() == SecurityEntry.Type.USER_AUTH) {
				userRealm = entry;
			}
		}
		securitySteps.addAll(steps.values());
	}

	/**
	 * A resource of the authentication configuration, or of an event source.
	 * @param urlPatterns comma-separated paths, where * matches anything; may be null
	 */
	public static ProtectedResource createStaticProtectedResource(String resourceId, String securityTestName,
			String urlPatterns, LoginConfigurationService loginConfigurationService) {
		ProtectedResource resource = new ProtectedResource(resourceId, securityTestName, urlPatterns,
				loginConfigurationService.getSecurityTest(securityTestName));
		if (!resource.isValid()) {
			throw new IllegalArgumentException(resource.getInvalidReason());
		}
		return resource;
	}

	/**
	 * The resource of a deployed application; without a security test, the default test of its
	 * type. An unknown test makes the resource invalid.
	 * @param pathPattern the paths of the application's requests, where * matches anything
	 */
	public static ProtectedResource createDynamicProtectedResource(String resourceName, String securityTestName,
			String pathPattern, Type type) {
		LoginConfigurationService loginService = Services.getLoginService();
		SecurityTestArray test;
		if (securityTestName != null) {
			test = loginService.getSecurityTest(securityTestName);
		} else {
			test = type == Type.WEB ? loginService.getDefaultWebConfiguration() : loginService.getDefaultMobileConfiguration();
		}
		return new ProtectedResource(resourceName, securityTestName, pathPattern, test);
	}

	public String getResourceId() {
		return resourceId;
	}

	/** @return the steps of the test, in order: every realm of a step is checked before the next step */
	public List<SecurityTestArray> getSecuritySteps() {
		return securitySteps;
	}

	/** @return the entry of the realm that proves the user, or null */
	public SecurityEntry getUserRealm() {
		return userRealm;
	}

	public boolean isValid() {
		return invalidReason == null;
	}

	public String getInvalidReason() {
		return invalidReason;
	}

	public boolean hasRealm(String realmName) {
		for (SecurityTestArray step : securitySteps) {
			for (SecurityEntry entry : step) {
				if (entry.getName().equals(realmName)) {
					return true;
				}
			}
		}
		return false;
	}

	/** @return true when one of the URL patterns matches the whole path */
	public boolean matches(String path) {
		for (Pattern pattern : urlPatterns) {
			if (pattern.matcher(path).matches()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return resourceId;
	}
}
