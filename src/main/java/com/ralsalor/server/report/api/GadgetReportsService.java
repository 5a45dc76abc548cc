/*
 * Writes one client activity on an application to the server log as a single info line holding the
 * thirteen reported values.
 */
package com.ralsalor.server.report.api;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

import java.util.Arrays;

/**
 * Reports what clients do with applications: each activity is written as one line of the log.
 */
public class GadgetReportsService {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(GadgetReportsService.class, RalsalorLogger.MessagesBundles.CORE);

	public void logGadgetActivity(String gadgetName, String appVersion, String envId, String activity, String source,
			String adapterName, String procedureName, String userAgent, String sessionId, String ipAddress,
			String deviceId, String deviceOs, String deviceModel) {
		// Arrays.asList prints as "[a, b, ...]" in parameter order with "null" for a missing
		// value, so each field keeps its position in the line.
		logger.infoNoExternalization("logGadgetActivity", "activity " + Arrays.asList(gadgetName, appVersion, envId,
				activity, source, adapterName, procedureName, userAgent, sessionId, ipAddress, deviceId, deviceOs, deviceModel));
	}
}
