package com.ralsalor.server.bundle.api;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server's settings: the defaults of ralsalor.properties on the class path, overridden by a
 * settings file given at the start (or named by the system property ralsalor.config).
 * Values may hold ${name} placeholders, resolved against the same settings, then the system
 * properties.
 */
public class RalsalorConfiguration {

	public static final String DEFAULTS_RESOURCE = "ralsalor.properties";
	public static final String CONFIG_FILE_PROPERTY = "ralsalor.config";

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

	private static RalsalorConfiguration instance;

	private final Properties properties = new Properties();

	private RalsalorConfiguration(String settingsFile) {
		try {
			InputStream in = RalsalorConfiguration.class.getClassLoader().getResourceAsStream(DEFAULTS_RESOURCE);
			if (in != null) {
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			}
			if (settingsFile != null) {
				in = new FileInputStream(settingsFile);
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Cannot read the settings " + settingsFile + ": " + e, e);
		}
	}

	/**
	 * Loads the settings anew: the defaults, overridden by the given file when it is not null.
	 */
	public static synchronized RalsalorConfiguration load(String settingsFile) {
		instance = new RalsalorConfiguration(settingsFile);
		return instance;
	}

	public static synchronized RalsalorConfiguration getInstance() {
		if (instance == null) {
			load(System.getProperty(CONFIG_FILE_PROPERTY));
		}
		return instance;
	}

	/**
	 * @return every setting with its placeholders resolved
	 */
	public Properties getProperties() {
		Properties resolved = new Properties();
		for (String name : properties.stringPropertyNames()) {
			resolved.setProperty(name, getProperty(name));
		}
		return resolved;
	}

	/**
	 * @return the setting with its placeholders resolved, or null when it is not set
	 */
	public String getProperty(String name) {
		String value = properties.getProperty(name);
		return value == null ? null : parseStringValue(value);
	}

	public String getStringProperty(String name) {
		return getProperty(name);
	}

	public int getIntProperty(String name) {
		return Integer.parseInt(getProperty(name).trim());
	}

	public boolean getBooleanProperty(String name) {
		return Boolean.parseBoolean(getProperty(name) == null ? null : getProperty(name).trim());
	}

	/**
	 * Replaces each ${name} in the value with that setting (or system property); an unknown name
	 * is left as it is.
	 */
	public String parseStringValue(String value) {
		return parseStringValue(value, 0);
	}

	private String parseStringValue(String value, int depth) {
		Matcher matcher = PLACEHOLDER.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			String replacement = properties.getProperty(name, System.getProperty(name));
			if (replacement == null || depth > 10) {
				replacement = matcher.group();
			} else {
				replacement = parseStringValue(replacement, depth + 1);
			}
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	public String getServerVersion() {
		return getProperty("ralsalor.server.version");
	}
}
