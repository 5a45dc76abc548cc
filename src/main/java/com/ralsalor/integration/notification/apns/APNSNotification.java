/*
 * Holds one Apple push message read from a script notification object: the token; the alert,
 * badge, sound and actionKey of its APNS child; and that child's payload serialised as a formatted
 * JSON string. It is built either from the script object alone, taking the token from its token
 * property, or for one device subscription, whose token is used and whose alias is added to the
 * payload. submit hands it to the Apple mediator.
 */
package com.ralsalor.integration.notification.apns;

import com.ralsalor.integration.notification.DeviceSubscription;
import com.ralsalor.integration.notification.Mediator;
import com.ralsalor.integration.notification.MediatorType;
import com.ralsalor.integration.notification.Notification;
import com.ralsalor.server.integration.api.JSObjectConverter;
import com.ralsalor.server.util.JSONUtils;

import java.util.Map;

import org.mozilla.javascript.Scriptable;

public class APNSNotification extends Notification {

	private static final String APNS_NAME = "APNS";
	private final String token;
	private String alert;
	private int badge;
	private String sound;
	private String payload;
	private String actionKey;

	public APNSNotification(Scriptable jsNotification) {
		super(jsNotification);
		token = (String)JSONUtils.getValue(jsNotification, "token", true);
		Scriptable apnsJS = (Scriptable) JSONUtils.getValue(jsNotification,
				APNS_NAME, false);
		setPropertiesFromJS(apnsJS);
		Scriptable payloadJS = (Scriptable) JSONUtils.getValue(apnsJS,
				"payload", true);
		payload = JSObjectConverter.toFormattedJSONString(payloadJS);
	}

	public APNSNotification(DeviceSubscription subscription,
			Scriptable jsNotification) {
		super(subscription, jsNotification);
		token = subscription.getToken();
		Scriptable apnsJS = (Scriptable) JSONUtils.getValue(jsNotification,
				APNS_NAME, false);
		setPropertiesFromJS(apnsJS);
		Scriptable payloadJS = (Scriptable) JSONUtils.getValue(apnsJS,
				"payload", true);
		// This writes into the caller's payload object itself, so building one notification per
		// subscription from the same script object overwrites alias each time before serialising.
		payloadJS.put("alias", payloadJS, subscription.getAlias());
		payload = JSObjectConverter.toFormattedJSONString(payloadJS);
	}

	private void setPropertiesFromJS(Scriptable apnsJS) {
		alert = (String) JSONUtils.getValue(apnsJS, "alert", false);
		// Script numbers arrive as Number and are truncated by intValue, so a badge of 3.0 becomes
		// 3.
		badge = ((Number) JSONUtils.getValue(apnsJS, "badge", true)).intValue();
		sound = (String) JSONUtils.getValue(apnsJS, "sound", false);
		actionKey = (String) JSONUtils.getValue(apnsJS, "actionKey", false);
	}

	public String getToken() {
		return token;
	}

	public String getAlert() {
		return alert;
	}

	public int getBadge() {
		return badge;
	}

	public String getSound() {
		return sound;
	}

	public String getPayload() {
		return payload;
	}

	public String getActionKey() {
		return actionKey;
	}

	@Override
	public void submit(Map<MediatorType, Mediator> mediators) {
		Mediator mediator = mediators.get(MediatorType.Apple);
		mediator.submitNotification(this);
	}

	@Override
	public String toString() {
		return super.toString() + "\n token: " + getToken() + "\n mediator: "
				+ MediatorType.Apple.toString() + "\n badge: " + getBadge()
				+ "\n sound: " + getSound() + "\n alert: " + getAlert()
				+ "\n actionKey: " + getActionKey() + "\n payload: "
				+ getPayload() + "\n)";
	}
}
