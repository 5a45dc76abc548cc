/*
 * Pushes Apple notifications through one ApplicationConnection per registered application id, each
 * built from the certificate path, sandbox flag and password that createApplicationData packs.
 * Registering an id disconnects any earlier connection for it. Sending looks up the connection by
 * the notification's application id and counts each push. maintain passes each connection's
 * inactive device tokens to deleteDeviceSubscriptions.
 */
package com.ralsalor.integration.notification.apns;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.integration.notification.Mediator;
import com.ralsalor.integration.notification.MediatorType;
import com.ralsalor.integration.notification.Notification;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;

public class APNSMediator extends Mediator {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(
			APNSMediator.class, RalsalorLogger.MessagesBundles.CORE);

	// map from application id to corresponding apple application data
	private final Map<String, ApplicationConnection> applications = new HashMap<String, ApplicationConnection>();
	private Proxy proxy; 

	public APNSMediator() {
		super(MediatorType.Apple, false, 1);
		// The proxy, read once here, is shared by all connections. Its type must be a Proxy.Type
		// name such as HTTP or SOCKS, because valueOf throws on anything else. When the proxy is
		// disabled, the field stays null and no proxy is set on the builders.
		boolean proxyEnabled = ralsalorConf.getBooleanProperty("push.apns.proxy.enabled");
		if (proxyEnabled) {
			String proxyTypeStr = ralsalorConf.getStringProperty("push.apns.proxy.type");	
			String proxyHost = ralsalorConf.getStringProperty("push.apns.proxy.host");
			int proxyPort = ralsalorConf.getIntProperty("push.apns.proxy.port");
			proxy = new Proxy(Proxy.Type.valueOf(proxyTypeStr), new InetSocketAddress(proxyHost, proxyPort));
		}
		logger.debug("APNSMediator", "APNS proxy enabled: " + proxyEnabled);
	}

	@Override
	public Object createApplicationData(String pathAndPassword) {
		// The value must have the form "path|password". The pipe is escaped because split takes a
		// regex, and a value with no pipe fails on strings[1]. For example,
		// "/c/app-sandbox.p12|pw" gives {"/c/app-sandbox.p12", true, "pw"}.
		String[] strings = pathAndPassword.split("\\|");
		String certificatePath = strings[0];
		String password = strings[1];
		boolean isSandbox = certificatePath.endsWith("-sandbox.p12");

		return new Object[] { certificatePath, isSandbox, password };
	}

	@Override
	protected void registerApplication(String applicationId,
			Object applicationData) {
		// The new connection is added to the map only after connect returns, so a bad certificate
		// or a failed start leaves the id with no connection.
		unregisterApplication(applicationId);
		String certificatePath = ((String) ((Object[]) applicationData)[0]);
		boolean isSandbox = (Boolean) ((Object[]) applicationData)[1];
		String password = resolveValue((String)((Object[])applicationData)[2]);
		ApplicationConnection connection = new ApplicationConnection(
				certificatePath, password, isSandbox, isSimulationMode(), proxy);
		connection.connect();
		applications.put(applicationId, connection);
	}

	@Override
	public void unregisterApplication(String applicationId) {
		ApplicationConnection connection = applications.remove(applicationId);
		if (connection != null) {
			connection.disconnect();
		}
		super.unregisterApplication(applicationId);
	}

	@Override
	public void sendNotification(Notification notification) {
		ApplicationConnection connection = applications.get(notification
				.getApplicationId());
		if (connection == null) {
			logger.warn("sendNotification", "logger.appNotRegistered",
					notification.getApplicationId());
			return;
		}
		// A notification that is not an APNSNotification throws ClassCastException here. The sent
		// count rises only after the push call returns, and never for unregistered ids.
		connection.sendNotification((APNSNotification) notification);
		incrementMessageSentCount(notification.getApplicationId(),
				MediatorType.Apple.name(), notification.getEventSourceId());
	}

	@Override
	public void maintain() {
		for (ApplicationConnection connection : applications.values()) {
			deleteDeviceSubscriptions(connection.getInactiveDevices());
		}
	}
}
