package com.ralsalor.adapters;

import com.ralsalor.common.log.RalsalorServerLogger;

import java.util.List;

import org.mozilla.javascript.Scriptable;

public class Util {
	
	private final static String LOGGER_PARAMETER_UNKNOWN = "logger.parameterUnknown";
	
	/**
	 * Checks if adapter invocation data contains any parameters that weren't mentioned in allowedParameters list
	 * and emits a warning message
	 *
	 * @param parameters     The parameters passed to the adapter.
	 * @param logger         The logger that will be used to emit any warning messages.
	 * @param allowedParameters    List of allowed parameters.
	 */
	public static void warnAboutIgnoredParameters(Scriptable parameters,
																  RalsalorServerLogger logger,
																  List<String> allowedParameters) {
		
		// Only the names the Scriptable reports through getIds are checked; unknown names are
		// logged as warnings and never rejected, so invocation goes on.
		Object[] ids = parameters.getIds();
		for (Object object : ids) {
			
			// Non-String ids, such as the integer indexes of an array-like object, are skipped and
			// never warned about.
			if (object instanceof String) {
				String param = (String)object;
				if (!allowedParameters.contains(param)) {
					logger.warn("warnAboutIgnoredParameters", LOGGER_PARAMETER_UNKNOWN, param);
				}
				
				
			}
		}
	}

}
