package com.ralsalor.core.auth.impl;

/**
 * What the current request tells of its client: its user agent, and the push notification token
 * a client sends. The authentication filter fills it for each request.
 */
public class ClientData {

	private static final ThreadLocal<ClientData> current = new ThreadLocal<ClientData>() {
		@Override
		protected ClientData initialValue() {
			return new ClientData();
		}
	};

	private String userAgent;
	private String notificationToken;

	public static ClientData getInstance() {
		return current.get();
	}

	static void clear() {
		current.remove();
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setNotificationToken(String notificationToken) {
		this.notificationToken = notificationToken;
	}
}
