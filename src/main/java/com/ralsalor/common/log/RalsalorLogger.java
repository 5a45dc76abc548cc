package com.ralsalor.common.log;

/**
 * Holds the message bundles that the server's loggers resolve their message keys in.
 */
public class RalsalorLogger {

	public enum MessagesBundles {
		CORE("com.ralsalor.common.log.core");

		private final String bundleName;

		private MessagesBundles(String bundleName) {
			this.bundleName = bundleName;
		}

		public String getBundleName() {
			return bundleName;
		}
	}
}
