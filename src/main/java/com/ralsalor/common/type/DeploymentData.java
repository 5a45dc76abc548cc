package com.ralsalor.common.type;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * What an application archive says of itself: the properties of its meta/deployment.data file
 * (applicationId, environment, version, securityTest, loginDisplayType, nativeApp, availableSkins,
 * checksum.SKIN, unpackedFolderSize.SKIN, androidPushSenderKey, iosPushSenderPassword, mpns,
 * smsGateway).
 */
public class DeploymentData {

	public static final String FILE_NAME = "deployment.data";

	private final Properties properties = new Properties();

	private DeploymentData() {
	}

	/**
	 * @param metaDir the meta folder that holds deployment.data
	 */
	public static DeploymentData get(File metaDir) throws IOException {
		DeploymentData data = new DeploymentData();
		InputStream in = new FileInputStream(new File(metaDir, FILE_NAME));
		try {
			data.properties.load(in);
		} finally {
			in.close();
		}
		if (data.getApplicationId() == null || data.getEnvironment() == null || data.getVersion() == null) {
			throw new IOException(FILE_NAME + " must give applicationId, environment and version");
		}
		return data;
	}

	private String get(String key) {
		String value = properties.getProperty(key);
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}

	public String getApplicationId() {
		return get("applicationId");
	}

	/** @return the id of the environment */
	public String getEnvironment() {
		return get("environment");
	}

	public String getVersion() {
		return get("version");
	}

	/** @return the security test that protects the application, or null */
	public String getSecurityTest() {
		return get("securityTest");
	}

	public String getLoginDisplayType() {
		return get("loginDisplayType");
	}

	public boolean isNativeApp() {
		return Boolean.parseBoolean(get("nativeApp"));
	}

	public List<String> getAvailableSkins() {
		List<String> skins = new ArrayList<String>();
		String value = get("availableSkins");
		for (String skin : (value == null ? "default" : value).split(",")) {
			skins.add(skin.trim());
		}
		return skins;
	}

	public String getChecksum(String skin) {
		return get("checksum." + skin);
	}

	public String getUnpackedFolderSize(String skin) {
		return get("unpackedFolderSize." + skin);
	}

	public String getAndroidPushSenderKey() {
		return get("androidPushSenderKey");
	}

	public String getIosPushSenderPassword() {
		return get("iosPushSenderPassword");
	}

	public boolean isMPNS() {
		return Boolean.parseBoolean(get("mpns"));
	}

	public String getSMSGateway() {
		return get("smsGateway");
	}

	/** @return a hash of all the properties: it changes when any of them does */
	public int getPropertiesHash() {
		return properties.hashCode();
	}
}
