package com.ralsalor.integration.notification;

import com.ralsalor.server.util.JSONUtils;

import java.util.Map;

import org.mozilla.javascript.Scriptable;

/**
 * A push notification for one device of an application, built from a script object.
 */
public abstract class Notification {

	private final String applicationId;
	private final String eventSourceId;

	/** A notification whose script object names its "applicationId" (and "eventSourceId"). */
	protected Notification(Scriptable jsNotification) {
		applicationId = (String) JSONUtils.getValue(jsNotification, "applicationId", true);
		eventSourceId = (String) JSONUtils.getValue(jsNotification, "eventSourceId", false);
	}

	/** A notification to the device of a subscription, for its application and event source. */
	protected Notification(DeviceSubscription subscription, Scriptable jsNotification) {
		applicationId = subscription.getApplicationId();
		eventSourceId = subscription.getParent().getEventSourceId();
	}

	/** Hands the notification to the mediator of its kind. */
	public abstract void submit(Map<MediatorType, Mediator> mediators);

	public String getApplicationId() {
		return applicationId;
	}

	public String getEventSourceId() {
		return eventSourceId;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(\n applicationId: " + applicationId + "\n eventSourceId: " + eventSourceId;
	}
}
