/*
 * Static access to the shared props and to three services. Each service is looked up by bean name
 * in the broker's bean factory on every call, so only the props are held here.
 */
package com.ralsalor.gadgets.utils;

import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.gadgets.GFWProps;
import com.ralsalor.gadgets.api.WidgetService;
import com.ralsalor.gadgets.bean.AppVersionAccessService;
import com.ralsalor.gadgets.bean.GadgetDAO;

/**
 * Access to the services of the applications' side.
 */
public class GadgetUtils {

	/**
	 * One GFWProps for the whole class, created when the class loads.
	 */
	private static final GFWProps props = new GFWProps();

	public static GFWProps getProps() {
		return props;
	}

	public static WidgetService getWidgetService() {
		return (WidgetService) RssBrokerUtils.getBeanFactory().getBean("widgetService");
	}

	public static GadgetDAO getGadgetDAO() {
		return (GadgetDAO) RssBrokerUtils.getBeanFactory().getBean("gadgetDAO");
	}

	public static AppVersionAccessService getAppVersionAccessService() {
		return (AppVersionAccessService) RssBrokerUtils.getBeanFactory().getBean("appVersionAccessService");
	}
}
