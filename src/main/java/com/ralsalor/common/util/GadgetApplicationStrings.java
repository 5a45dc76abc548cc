package com.ralsalor.common.util;

import com.ralsalor.common.type.Environment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parts of the name of a deployed application's folder: DEPLOYABLENAME-SHA, where the
 * deployable name is APPID_ENVID or APPID_ENVID_VERSION.
 */
public class GadgetApplicationStrings {

	private static final Pattern FOLDER_NAME;

	static {
		StringBuilder environments = new StringBuilder();
		for (Environment environment : Environment.values()) {
			environments.append(environments.length() == 0 ? "" : "|").append(environment.getId());
		}
		FOLDER_NAME = Pattern.compile("(.+)" + GeneralUtil.SEPARATOR + "(" + environments + ")(?:" + GeneralUtil.SEPARATOR
				+ "([^" + GeneralUtil.SEPARATOR + "]+))?-(-?\\d+)");
	}

	private final String gadgetUniqueId;
	private final String environment;
	private final String version;

	private GadgetApplicationStrings(String gadgetUniqueId, String environment, String version) {
		this.gadgetUniqueId = gadgetUniqueId;
		this.environment = environment;
		this.version = version;
	}

	/** @return the parts, or null when the name is not that of an application's folder */
	public static GadgetApplicationStrings parse(String folderName) {
		Matcher matcher = FOLDER_NAME.matcher(folderName);
		if (!matcher.matches()) {
			return null;
		}
		return new GadgetApplicationStrings(matcher.group(1), matcher.group(2), matcher.group(3));
	}

	public String getGadgetUniqueId() {
		return gadgetUniqueId;
	}

	public String getEnvironment() {
		return environment;
	}

	/** @return the version, or null for an environment that keeps one version */
	public String getVersion() {
		return version;
	}
}
