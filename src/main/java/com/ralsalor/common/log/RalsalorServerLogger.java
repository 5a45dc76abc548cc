/*
 * Wraps a java.util.logging logger named after the given class, plus a Formatter over one message
 * bundle. info, warn and the error forms resolve their key through the Formatter. The debug and
 * NoExternalization forms pass their text as is. All of them funnel into log, which checks the
 * level and calls logp.
 */
package com.ralsalor.common.log;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A logger over java.util.logging whose messages are keys of a message bundle, formatted with
 * their arguments. The *NoExternalization forms, and debug, log their text as given.
 */
public class RalsalorServerLogger {

	private final Logger logger;
	private final Formatter formatter;

	public RalsalorServerLogger(Class<?> clazz, RalsalorLogger.MessagesBundles bundle) {
		logger = Logger.getLogger(clazz.getName());
		// ResourceBundle.getBundle throws MissingResourceException when the bundle is not found,
		// so construction fails rather than logging raw keys.
		formatter = new Formatter(ResourceBundle.getBundle(bundle.getBundleName()));
	}

	/**
	 * Formats the message of a key with its arguments; a key that the bundle does not hold is
	 * used as the message pattern itself.
	 */
	public static class Formatter {
		private final ResourceBundle bundle;

		Formatter(ResourceBundle bundle) {
			this.bundle = bundle;
		}

		/**
		 * For example, a key mapped to "Loaded {0}" with the argument "app" gives "Loaded app". An
		 * unknown key "Done" with no arguments gives "Done". Without arguments the pattern is
		 * returned unformatted, so its quotes and braces stay literal.
		 */
		public String format(String key, Object... args) {
			String pattern;
			try {
				pattern = bundle.getString(key);
			} catch (MissingResourceException e) {
				pattern = key;
			}
			return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
		}
	}

	public Formatter getFormatter() {
		return formatter;
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}

	public void debug(String method, String message) {
		log(Level.FINE, null, method, message);
	}

	public void debug(Throwable t, String method, String message) {
		log(Level.FINE, t, method, message);
	}

	public void info(String method, String key, Object... args) {
		// The level is checked before formatting, so a disabled INFO skips the bundle lookup and
		// MessageFormat; error formats before log checks the level.
		if (logger.isLoggable(Level.INFO)) log(Level.INFO, null, method, formatter.format(key, args));
	}

	public void warn(String method, String key, Object... args) {
		if (logger.isLoggable(Level.WARNING)) log(Level.WARNING, null, method, formatter.format(key, args));
	}

	public void error(String method, String key, Object... args) {
		log(Level.SEVERE, null, method, formatter.format(key, args));
	}

	public void error(Throwable t, String method, String key, Object... args) {
		log(Level.SEVERE, t, method, formatter.format(key, args));
	}

	public void infoNoExternalization(String method, String message) {
		log(Level.INFO, null, method, message);
	}

	public void warnNoExternalization(String method, String message) {
		log(Level.WARNING, null, method, message);
	}

	public void errorNoExternalization(String method, String message) {
		log(Level.SEVERE, null, method, message);
	}

	private void log(Level level, Throwable t, String method, String message) {
		if (logger.isLoggable(level)) {
			// The source class logged is the logger's name, which is the class given to the
			// constructor, and the method is whatever the caller passed; t may be null.
			logger.logp(level, logger.getName(), method, message, t);
		}
	}
}
