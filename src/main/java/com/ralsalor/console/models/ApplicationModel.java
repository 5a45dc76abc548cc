/*
 * Wraps a Gadget for display. It records the gadget's unique name and builds one Environment for
 * each GadgetApplication in the gadget's application map, in that map's iteration order. Each
 * Environment fetches its access data once in its constructor and otherwise hands its getters on
 * to the application.
 */
package com.ralsalor.console.models;

import com.ralsalor.gadgets.bean.AppVersionAccessData;
import com.ralsalor.gadgets.bean.Gadget;
import com.ralsalor.gadgets.bean.GadgetApplication;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An application as the console shows it: its name, and each environment and version with the
 * rules the console sets.
 */
public class ApplicationModel {

	private final String name;
	private final List<Environment> environments = new ArrayList<Environment>();

	public static class Environment {
		private final GadgetApplication application;
		private final AppVersionAccessData accessRule;

		Environment(GadgetApplication application) {
			this.application = application;
			// The access rule is read only when the model is built, so later rule changes are not
			// seen by this instance. A null rule makes both getAccessRule and getAccessRuleMessage
			// return null.
			this.accessRule = GadgetUtils.getAppVersionAccessService().getAppVersionAccessData(application);
		}

		public Long getId() {
			return application.getId();
		}

		public String getEnvironment() {
			return application.getEnvironmentId();
		}

		public String getVersion() {
			return application.getVersion();
		}

		public boolean isVersionLocked() {
			// Comparing with Boolean.TRUE makes a null lock flag read as false.
			return Boolean.TRUE.equals(application.isVersionLocked());
		}

		public boolean isSupportsAuthenticity() {
			return application.isSupportsAuthenticity();
		}

		public String getAuthenticityMode() {
			return application.getAuthenticityMode().name();
		}

		public boolean isSupportsRemoteDisable() {
			return application.isSupportsRemoteDisable();
		}

		/** @return the access rule's action (block or notify), or null */
		public String getAccessRule() {
			return accessRule == null ? null : accessRule.getAction().getId();
		}

		public String getAccessRuleMessage() {
			return accessRule == null ? null : accessRule.getMessage();
		}
	}

	public ApplicationModel(Gadget gadget) {
		name = gadget.getUniqueName();
		for (GadgetApplication application : gadget.getGadgetApplicationMap().values()) {
			environments.add(new Environment(application));
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * The returned list is the model's own, so changes made through it change the model.
	 */
	public List<Environment> getEnvironments() {
		return environments;
	}
}
