package com.ralsalor.common.type;

/**
 * The environments an application is deployed to. The id names the environment in archives,
 * paths and keys; the database keeps the constant's name.
 */
public enum Environment {
	ANDROID("android", EnvironmentCategory.MOBILE, true, true),
	ANDROIDNATIVE("androidnative", EnvironmentCategory.NATIVE, false, true),
	IOSNATIVE("iosnative", EnvironmentCategory.NATIVE, false, true),
	IPHONE("iphone", EnvironmentCategory.MOBILE, true, true),
	IPAD("ipad", EnvironmentCategory.MOBILE, true, true),
	WINDOWSPHONE8("windowsphone8", EnvironmentCategory.MOBILE, true, true),
	WINDOWSPHONE("windowsphone", EnvironmentCategory.MOBILE, true, true),
	BLACKBERRY("blackberry", EnvironmentCategory.MOBILE, true, true),
	BLACKBERRY10("blackberry10", EnvironmentCategory.MOBILE, true, true),
	MOBILEWEBAPP("mobilewebapp", EnvironmentCategory.WEB, true, false),
	EMBEDDED("embedded", EnvironmentCategory.WEB, true, false),
	IGOOGLE("igoogle", EnvironmentCategory.WEB, true, false),
	FACEBOOK("facebook", EnvironmentCategory.WEB, true, false),
	COMMON("common", EnvironmentCategory.WEB, true, false);

	public enum EnvironmentCategory {
		MOBILE, NATIVE, WEB
	}

	private final String id;
	private final EnvironmentCategory category;
	private final boolean supportWebResources;
	private final boolean supportMultipleVersion;

	private Environment(String id, EnvironmentCategory category, boolean supportWebResources, boolean supportMultipleVersion) {
		this.id = id;
		this.category = category;
		this.supportWebResources = supportWebResources;
		this.supportMultipleVersion = supportMultipleVersion;
	}

	/**
	 * @throws IllegalArgumentException when no environment has that id
	 */
	public static Environment get(String id) {
		for (Environment environment : values()) {
			if (environment.id.equalsIgnoreCase(id)) {
				return environment;
			}
		}
		throw new IllegalArgumentException("Unknown environment '" + id + "'");
	}

	public String getId() {
		return id;
	}

	public EnvironmentCategory getEnvironmentCategory() {
		return category;
	}

	/** @return true when its applications are served from web resources (a www folder) */
	public boolean isSupportWebResources() {
		return supportWebResources;
	}

	/** @return true when several versions of an application may be deployed to it */
	public boolean isSupportMultipleVersion() {
		return supportMultipleVersion;
	}
}
