/*
 * Builds the push-subscription part of a JSON response for a device client. The user's
 * subscriptions on that device are loaded inside a transaction through the notificationDAO bean,
 * filtered by platform, and written as a token plus an eventSources array of alias, adapter and
 * event source. addSubscriptionDataToResponse keeps non-SMS subscriptions and also stores the
 * token in the current ClientData, while addSMSSubscriptionDataToResponse keeps only SMS ones.
 * Both leave the response untouched when there is no device, and otherwise always set their key,
 * with an empty object when nothing is found.
 */
package com.ralsalor.integration.notification;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.core.auth.ext.Device;
import com.ralsalor.core.auth.impl.ClientData;
import com.ralsalor.core.persistence.PersistentAction;
import com.ralsalor.core.persistence.PersistentEntity;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.integration.api.EventSourceQName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserSubscriptionData {

	/**
	 * The non-SMS result goes under the first key and the SMS result under the second, so both
	 * methods can fill the same response without overwriting each other.
	 */
	private static final String NOTIFICATION_DATA_FIELD = "notificationSubscriptionState";
	private static final String SMS_NOTIFICATION_DATA_FIELD = "smsNotificationSubscriptionState";
	/**
	 * It is compared ignoring case, so a platform of "sms" also counts as SMS.
	 */
	private static final String PLATFORM_SMS = "SMS";
	private static final String TOKEN_DATA_FIELD = "token";
	private static final String EVENT_SOURCES_DATA_ARRAY = "eventSources";
	private static final String ADAPTER_DATA_FIELD = "adapter";
	private static final String EVENT_SOURCE_DATA_FIELD = "eventSource";
	private static final String ALIAS_DATA_FIELD = "alias";	
	
	
	public static void addSubscriptionDataToResponse(final UserIdentity user,
			JSONObject response, final Device device) {
		if (device == null) { // non device client request - ignore
			return;
		}
		
		// load user subscriptions information for the current device
		final String deviceId = device.getId();
		// The user and the device id are final because the anonymous action reads them; the DAO is
		// fetched by bean name inside that action, so the lookup and query run within
		// doInTransaction.
		List<DeviceSubscription> deviceSubscriptions = RssBrokerUtils
				.doInTransaction(
						TransactionPropagation.REQUIRED,
						new PersistentAction<List<DeviceSubscription>>() {

							@Override
							protected List<DeviceSubscription> attempt(
									PersistentEntity... entities) {
								NotificationDAO dao = (NotificationDAO) RssBrokerUtils
										.getBeanFactory().getBean(
												"notificationDAO");
								return dao.findUserDeviceSubscriptions(
										user.name, deviceId);
							}
						});
		
		JSONObject subscriptions = new JSONObject();
		// for each user/device/eventsource, add token, alias, adapter and event source
		if (!deviceSubscriptions.isEmpty()) {
			// This ends as the token of the last non-SMS subscription in list order. It stays null
			// when every subscription is SMS, and that null is still saved in ClientData and
			// written to the response.
			String token = null;
			
			// Remove all SMS subscriptions to prevent them from getting into the result 
			Map<String, EventSourceQName> eventSources = new HashMap<String, EventSourceQName>();
			for (DeviceSubscription subscription : deviceSubscriptions) {
				if (PLATFORM_SMS.equalsIgnoreCase(subscription.getPlatform())) {
					continue;
				}
				token = subscription.getToken();

				// Entries are keyed by alias, so a later subscription with the same alias replaces
				// an earlier one: x→S1 followed by x→S2 leaves one entry, x→S2.
				eventSources.put(subscription.getAlias(), subscription
						.getParent().getEventSource().getQName());
			}
			
			// save the token in the current client data
			ClientData.getInstance().setNotificationToken(token);

			subscriptions.put(TOKEN_DATA_FIELD, token);
			JSONArray array = new JSONArray();
			subscriptions.put(EVENT_SOURCES_DATA_ARRAY, array);
			int i = 0;
			// HashMap iteration order is unspecified, so the array order does not follow the list
			// order; i only appends each entry at the next index.
			for (Map.Entry<String, EventSourceQName> entry : eventSources
					.entrySet()) {
				JSONObject json = new JSONObject();
				json.put(ALIAS_DATA_FIELD, entry.getKey());
				json.put(ADAPTER_DATA_FIELD, entry.getValue().getAdapterName());
				json.put(EVENT_SOURCE_DATA_FIELD, entry.getValue().getEventSourceName());
				array.add(i++, json);
			}
		}
		
		// For the subscriptions [alias a, platform P, token t1] and [alias b, SMS, token t2], this
		// writes {token: t1, eventSources: [{alias: a, …}]}. The SMS method writes token t2 with
		// alias b.
		response.put(NOTIFICATION_DATA_FIELD, subscriptions);
	}
	
	public static void addSMSSubscriptionDataToResponse(final UserIdentity user,
			JSONObject response, final Device device) {
		if (device == null) { // non device client request - ignore
			return;
		}
		
		// load user subscriptions information for the current device
		final String deviceId = device.getId();
		List<DeviceSubscription> deviceSubscriptions = RssBrokerUtils
				.doInTransaction(
						TransactionPropagation.REQUIRED,
						new PersistentAction<List<DeviceSubscription>>() {

							@Override
							protected List<DeviceSubscription> attempt(
									PersistentEntity... entities) {
								NotificationDAO dao = (NotificationDAO) RssBrokerUtils
										.getBeanFactory().getBean(
												"notificationDAO");
								return dao.findUserDeviceSubscriptions(
										user.name, deviceId);
							}
						});
		
		JSONObject subscriptions = new JSONObject();
		// for each user/device/eventsource, add token, alias, adapter and event source
		if (!deviceSubscriptions.isEmpty()) {
			// The rule is reversed here: this keeps the token of the last SMS subscription, or
			// null if there is none, and it is not saved in ClientData.
			String token = null;
			
			// Remove all non-SMS subscriptions to prevent them from getting into the result 
			Map<String, EventSourceQName> eventSources = new HashMap<String, EventSourceQName>();
			for (DeviceSubscription subscription : deviceSubscriptions) {
				if (!PLATFORM_SMS.equalsIgnoreCase(subscription.getPlatform())) {
					continue;
				}
				token = subscription.getToken();

				eventSources.put(subscription.getAlias(), subscription
						.getParent().getEventSource().getQName());
			}

			subscriptions.put(TOKEN_DATA_FIELD, token);
			JSONArray array = new JSONArray();
			subscriptions.put(EVENT_SOURCES_DATA_ARRAY, array);
			int i = 0;
			for (Map.Entry<String, EventSourceQName> entry : eventSources
					.entrySet()) {
				JSONObject json = new JSONObject();
				json.put(ALIAS_DATA_FIELD, entry.getKey());
				json.put(ADAPTER_DATA_FIELD, entry.getValue().getAdapterName());
				json.put(EVENT_SOURCE_DATA_FIELD, entry.getValue().getEventSourceName());
				array.add(i++, json);
			}
		}
		
		response.put(SMS_NOTIFICATION_DATA_FIELD, subscriptions);
	}
}
