package com.ralsalor.integration.notification;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Delivers notifications through one push service. Submitted notifications are sent by a pool of
 * worker threads (or on the caller's thread, for a synchronous mediator); only the applications
 * registered with the mediator get notifications.
 */
public abstract class Mediator {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(Mediator.class, RalsalorLogger.MessagesBundles.CORE);

	final MediatorType type;

	/** The server's settings. */
	protected final RalsalorConfiguration ralsalorConf = RalsalorConfiguration.getInstance();

	private final boolean synchronous;
	private final ExecutorService workers;
	private final Set<String> registeredApplications = Collections.synchronizedSet(new HashSet<String>());
	private final Map<String, AtomicLong> sentMessages = new ConcurrentHashMap<String, AtomicLong>();

	/**
	 * @param synchronous true to send each notification on the thread that submits it
	 * @param threads the number of worker threads that send notifications
	 */
	protected Mediator(MediatorType type, boolean synchronous, int threads) {
		this.type = type;
		this.synchronous = synchronous;
		this.workers = synchronous ? null : Executors.newFixedThreadPool(threads);
	}

	/** Turns the application data that an administrator gives into what the mediator keeps. */
	public abstract Object createApplicationData(String applicationDataStr);

	protected abstract void registerApplication(String applicationId, Object applicationData);

	/** Registers an enabled application with its stored data; a disabled one gets no notifications. */
	public void registerApplication(RegisteredApplication application) {
		if (application.getEnabled()) {
			registerApplication(application.getApplicationId(), application.getData());
			registeredApplications.add(application.getApplicationId());
		}
	}

	public void unregisterApplication(String applicationId) {
		registeredApplications.remove(applicationId);
	}

	/** Sends the notification to the push service. */
	public abstract void sendNotification(Notification notification);

	/** Queues the notification for the worker threads; one for an unregistered application is dropped. */
	public void submitNotification(final Notification notification) {
		if (!registeredApplications.contains(notification.getApplicationId())) {
			logger.warn("submitNotification", "logger.appNotRegistered", notification.getApplicationId());
			return;
		}
		Runnable send = new Runnable() {
			@Override
			public void run() {
				try {
					sendNotification(notification);
				} catch (RuntimeException e) {
					logger.errorNoExternalization("submitNotification", "Failed to send " + notification + ": " + e);
				}
			}
		};
		if (synchronous) {
			send.run();
		} else {
			workers.execute(send);
		}
	}

	/** Periodic upkeep, run by the dispatcher's maintenance. */
	public abstract void maintain();

	public void destroy() {
		if (workers != null) {
			workers.shutdownNow();
		}
	}

	/** @return the value with its ${setting} placeholders resolved */
	protected String resolveValue(String value) {
		return value == null ? null : ralsalorConf.parseStringValue(value);
	}

	protected boolean isSimulationMode() {
		return Dispatcher.simulationMode;
	}

	protected void incrementMessageSentCount(String applicationId, String mediatorName, String eventSourceId) {
		String key = applicationId + "/" + mediatorName + "/" + eventSourceId;
		AtomicLong count = sentMessages.get(key);
		if (count == null) {
			sentMessages.put(key, count = new AtomicLong());
		}
		logger.debug("incrementMessageSentCount", "Messages sent for " + key + ": " + count.incrementAndGet());
	}

	protected void deleteDeviceSubscriptions(Set<String> tokens) {
		for (String token : tokens) {
			deleteDeviceSubscriptionByToken(token);
		}
	}

	/** Deletes the device subscriptions with that token, and a user subscription left empty. */
	protected void deleteDeviceSubscriptionByToken(final String token) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				NotificationDAO dao = (NotificationDAO) RssBrokerUtils.getBeanFactory().getBean("notificationDAO");
				List<DeviceSubscription> subscriptions = dao.findDeviceSubscriptionsByToken(token);
				for (DeviceSubscription subscription : subscriptions) {
					UserSubscription parent = subscription.getParent();
					parent.deleteDeviceSubscription(subscription.getDevice());
					dao.deleteDeviceSubscription(subscription);
					if (parent.isEmpty()) {
						dao.deleteUserSubscription(parent);
					}
				}
				return null;
			}
		});
	}
}
