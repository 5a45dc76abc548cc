/*
 * Looks up core services by bean name in the server's Spring context.
 */
package com.ralsalor.core.bundle;

import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.report.api.GadgetReportsService;

/**
 * The core services of the running server.
 */
public class CoreServiceManager {

	/**
	 * Throws IllegalStateException through getBeanFactory when the context is not started, and
	 * ClassCastException if the bean has another type.
	 */
	public static GadgetReportsService getGadgetsReportService() {
		return (GadgetReportsService) RssBrokerUtils.getBeanFactory().getBean("gadgetReportsService");
	}
}
