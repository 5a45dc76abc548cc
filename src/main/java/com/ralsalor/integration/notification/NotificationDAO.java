/*
 * Reads go straight through RssBrokerUtils.findByNamedQuery, while inserts, merges and the state
 * update go through inTransaction. The push service is passed to queries as the MediatorType name,
 * for example "Google". Mediator looks this class up as the "notificationDAO" bean and calls
 * findDeviceSubscriptionsByToken, deleteDeviceSubscription and deleteUserSubscription inside one
 * transaction of its own, so a token's device subscriptions and any emptied parents go together.
 */
package com.ralsalor.integration.notification;

import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.server.integration.api.EventSourceQName;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;


/**
 * Keeps the registered applications and the user and device subscriptions, through the named
 * queries of the entities. Each method joins the thread's transaction, or runs in its own.
 */
public class NotificationDAO {

	/**
	 * Uses REQUIRED propagation and passes back whatever the action returns, which is how
	 * getOrCreateUserSubscription hands out the entity it found or made.
	 */
	private static <T> T inTransaction(PrivilegedAction<T> action) {
		return RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, action);
	}

	public List<RegisteredApplication> getRegisteredApplications() {
		return RssBrokerUtils.findByNamedQuery(RegisteredApplication.QUERY_GET_ALL);
	}

	/**
	 * The enum's toString is its constant name, matching the names stored for each MediatorType.
	 */
	public List<RegisteredApplication> getRegisteredApplications(MediatorType type) {
		return RssBrokerUtils.findByNamedQuery(RegisteredApplication.QUERY_GET_BY_PLATFORM_STR, type.toString());
	}

	public List<RegisteredApplication> getRegisteredApplications(String applicationId, MediatorType type) {
		return RssBrokerUtils.findByNamedQuery(RegisteredApplication.QUERY_GET_BY_APPLICATION_ID_AND_MEDIATOR_STR, applicationId, type.toString());
	}

	public void saveRegisteredApplication(final RegisteredApplication application) {
		inTransaction(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				// merge inserts a new application or updates the stored one with the same
				// identity; the managed copy that merge returns is not handed back to the caller.
				return RssBrokerUtils.getEntityManager().merge(application);
			}
		});
	}

	public void deleteRegisteredApplication(String applicationId, MediatorType type) {
		// Every application matching both the id and the push service is removed; when none match,
		// nothing happens.
		for (RegisteredApplication application : getRegisteredApplications(applicationId, type)) {
			RssBrokerUtils.remove(application);
		}
	}

	/** @return the subscriptions of other users than userId that hold the device for the application */
	public List<UserSubscription> findOtherUserSubscription(String userId, String applicationId, String deviceId) {
		List<UserSubscription> others = new ArrayList<UserSubscription>();
		// The query can return the same parent once for each matching device subscription, so the
		// contains check keeps one entry per parent. For example, if users "a" and "b" both hold
		// the device and userId is "a", only b's subscription is returned.
		for (Object found : RssBrokerUtils.findByNamedQuery(DeviceSubscription.QUERY_GET_PARENT, applicationId, deviceId)) {
			UserSubscription parent = (UserSubscription) found;
			if (!parent.getUserId().equals(userId) && !others.contains(parent)) {
				others.add(parent);
			}
		}
		return others;
	}

	/** @return the user's subscription to the event source; made when there is none and create is true, else null */
	public UserSubscription getOrCreateUserSubscription(final String userId, final EventSourceQName eventSource, final boolean create) {
		return inTransaction(new PrivilegedAction<UserSubscription>() {
			@Override
			public UserSubscription run() {
				// The event source is matched by its canonical name; if several rows match, the
				// first one is used.
				List<UserSubscription> found = RssBrokerUtils.findByNamedQuery(UserSubscription.QUERY_GET_OR_CREATE, userId, eventSource.getCanonicalName());
				if (!found.isEmpty()) {
					return found.get(0);
				}
				if (!create) {
					return null;
				}
				UserSubscription subscription = new UserSubscription(userId, eventSource);
				// The new subscription is persisted in the same transaction that looked for it, so
				// a later lookup in that transaction finds it.
				RssBrokerUtils.getEntityManager().persist(subscription);
				return subscription;
			}
		});
	}

	public void saveDeviceSubscription(final DeviceSubscription subscription) {
		inTransaction(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				// persist treats the subscription as a new row; it is not a way to update one that
				// is already stored.
				RssBrokerUtils.getEntityManager().persist(subscription);
				return null;
			}
		});
	}

	/**
	 * This runs no transaction of its own; Mediator calls it inside one together with the other
	 * deletions.
	 */
	public void deleteDeviceSubscription(DeviceSubscription subscription) {
		RssBrokerUtils.remove(subscription);
	}

	public void deleteUserSubscription(UserSubscription subscription) {
		RssBrokerUtils.remove(subscription);
	}

	public List<DeviceSubscription> findDeviceSubscriptionsByToken(String token) {
		return RssBrokerUtils.findByNamedQuery(DeviceSubscription.QUERY_GET_BY_TOKEN, token);
	}

	public int getNumberOfSubscribedUsersForEventSource(EventSourceQName eventSource) {
		// The count query yields a single row, read as a Number and narrowed to int.
		return ((Number) RssBrokerUtils.findByNamedQuery(UserSubscription.QUERY_GET_COUNT_BY_EVENTSOURCE, eventSource.getCanonicalName()).get(0)).intValue();
	}

	public void saveUserSubscriptionState(final Long id, final String state) {
		inTransaction(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				// Parameter 1 is the state and parameter 2 is the id, in the order the
				// UPDATE_STATE query expects. A bulk update like this does not refresh
				// UserSubscription entities that are already loaded.
				return RssBrokerUtils.getEntityManager().createNamedQuery(UserSubscription.UPDATE_STATE)
						.setParameter(1, state).setParameter(2, id).executeUpdate();
			}
		});
	}

	/** @return the device's subscriptions that belong to the user */
	public List<DeviceSubscription> findUserDeviceSubscriptions(String userName, String deviceId) {
		List<DeviceSubscription> found = new ArrayList<DeviceSubscription>();
		// The device's subscriptions for all users are loaded, then filtered in memory by the
		// parent's user id.
		for (Object subscription : RssBrokerUtils.findByNamedQuery(DeviceSubscription.QUERY_GET_BY_DEVICE, deviceId)) {
			if (((DeviceSubscription) subscription).getParent().getUserId().equals(userName)) {
				found.add((DeviceSubscription) subscription);
			}
		}
		return found;
	}
}
