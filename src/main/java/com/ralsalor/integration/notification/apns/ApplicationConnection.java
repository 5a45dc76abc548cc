package com.ralsalor.integration.notification.apns;

import com.ibm.json.java.JSON;
import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsService;
import com.notnoop.apns.ApnsServiceBuilder;
import com.notnoop.apns.PayloadBuilder;
import com.notnoop.apns.ReconnectPolicy;
import com.notnoop.apns.internal.Utilities;
import com.notnoop.exceptions.InvalidSSLConfig;
import com.notnoop.exceptions.RuntimeIOException;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Proxy;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;

public class ApplicationConnection {

	private static final String KEYSTORE_TYPE = "PKCS12";

	// We will use the IBM algorithm if exists, sunx509 as a fallback
	private static final String KEY_ALGORITHM_SUN = "sunx509";
	private static final String KEY_ALGORITHM_IBM = "IbmX509";

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(
			ApplicationConnection.class, RalsalorLogger.MessagesBundles.CORE);

	private final ApnsService service;
	private final boolean isSimulationMode;

	public ApplicationConnection(String certificatePath, String password,
			boolean isSandbox, boolean isSimulationMode, Proxy proxy) {
		
		this.isSimulationMode = isSimulationMode;
		try {
			ApnsServiceBuilder builder = createBuilderWirtCertificate(
					certificatePath, password);
			builder = isSandbox ? builder.withSandboxDestination() : builder
					.withProductionDestination();
			// Reconnect policy NEVER keeps one connection until it fails, instead of reopening per
			// notification.
			builder.withReconnectPolicy(ReconnectPolicy.Provided.NEVER);
			
			if (proxy != null) {
				builder.withProxy(proxy);	
			}
			// Only InvalidSSLConfig is wrapped here; a missing certificate file surfaces as
			// RuntimeIOException from the builder helper.
			service = builder.build();
		} catch (InvalidSSLConfig e) {
			throw new RuntimeException("Failed to validate certificate "
					+ certificatePath, e);
		}
	}

	public void connect() {
		service.start();
	}

	public void disconnect() {
		service.stop();
	}

	/**
	 * Push the APNS notification to the APNS server for delivery, or only log
	 * it when in simulation mode.
	 */
	public void sendNotification(APNSNotification notification) {
		PayloadBuilder builder = APNS.newPayload().badge(notification.getBadge())
				.alertBody(notification.getAlert()).sound(notification.getSound())
				.actionKey(notification.getActionKey());
		// Null or empty payload adds no custom field at all.
		if (notification.getPayload() != null && !notification.getPayload().equals("")) {
			// the payload json is parsed and written again on one line: the new lines, tabs and
			// spaces between its tokens go, those inside its string values stay; for example
			// {"a": "x y"} becomes {"a":"x y"}.
			try {
				builder.customField("payload", JSON.parse(notification.getPayload()).serialize());
			} catch (IOException e) {
				throw new RuntimeIOException(e);
			}
		}
		String payloadStr = builder.build();
		
		// In simulation mode the full payload is built but nothing is sent; only the token is
		// logged.
		if (isSimulationMode) {
			logger.info("sendNotification", "logger.simulationMode", notification.getToken());
		} else {
			service.push(notification.getToken(), payloadStr);
			logger.debug("sendNotification", "Notification sent to APNS token="+ notification.getToken());	
		}		
	}

	public Set<String> getInactiveDevices() {
		// The returned set comes from a map keyed by device token, so each token appears once.
		Set<String> res = service.getInactiveDevices().keySet();
		if (!res.isEmpty() && logger.isInfoEnabled()) {
			String txt = logger.getFormatter().format("logger.inactiveDevices");
			for (String token: res) {
				txt += token + ", ";
			}
			logger.infoNoExternalization("getInactiveDevices", txt);
		}
		
		return res;
	}

	/**
	 * Creates a service builder whose SSL context is loaded from the given
	 * PKCS12 certificate file and password.
	 */
	private ApnsServiceBuilder createBuilderWirtCertificate(
			String certificatePath, String password) {

		// Tries the IBM key algorithm first and falls back to SunX509, so the same code runs on
		// both JVM families.
		String keyAlgorithm;
		// Check whether the IbmX509 algorithm exists, use the SunX509 if not exists
		try {
			keyAlgorithm = KEY_ALGORITHM_IBM;
			// Just try to get an instance from KeyManagerFactory, if fails we are back to SUN algorithm
			KeyManagerFactory.getInstance(keyAlgorithm);
		} catch (NoSuchAlgorithmException e) {
			try {
				// Just try to get an instance from KeyManagerFactory, will have an exception if not exists
				keyAlgorithm = KEY_ALGORITHM_SUN;
				KeyManagerFactory.getInstance(keyAlgorithm);
			} catch (NoSuchAlgorithmException e1) {
				// no key manager algorithm for this JAVA, cannot continue to work
				throw new RuntimeException(e1);
			}
		}

		ApnsServiceBuilder builder = APNS.newService();
		FileInputStream keystore = null;
		try {
			keystore = new FileInputStream(certificatePath);
			return builder.withSSLContext(Utilities.newSSLContext(keystore, password,
					KEYSTORE_TYPE, keyAlgorithm));
		} catch (FileNotFoundException e) {
			throw new RuntimeIOException(e);
		} finally {
			// Closes the stream whether loading succeeded or failed; keystore may still be null if
			// the file was not found.
			Utilities.close(keystore);
		}
	}
}
