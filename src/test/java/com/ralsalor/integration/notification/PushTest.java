/*
 * Tests push notifications through the dispatcher, the notification DAO and the news adapter, all
 * taken from the running test server. Notifications go to a shared APNS test server or to an MPNS
 * test server that one test starts and stops itself, and they arrive on other threads, so the
 * tests poll their received lists. The news adapter's script records each subscription callback,
 * and `scriptCalls` reads and resets that record. The user agent set on ClientData decides the
 * platform of each new subscription.
 */
package com.ralsalor.integration.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.json.java.JSONObject;
import com.ralsalor.core.auth.ext.Device;
import com.ralsalor.core.auth.impl.ClientData;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.integration.js.JavaScriptProcedureInvoker;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.notification.apns.APNSMediator;
import com.ralsalor.integration.notification.apns.APNSNotification;
import com.ralsalor.integration.notification.mpns.MPNSNotification;
import com.ralsalor.integration.services.api.AdapterManager;
import com.ralsalor.integration.services.impl.DataAccessServiceImpl;
import com.ralsalor.server.TestServer;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.stubs.ApnsStandIn;
import com.ralsalor.stubs.MpnsStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class PushTest {

	/**
	 * A 64-character hexadecimal device token used for the APNS subscriptions and sends.
	 */
	private static final String TOKEN = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";

	private static Dispatcher dispatcher;
	private static NotificationDAO dao;
	private static AdapterManager adapters;
	private static String certificate;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		dispatcher = Dispatcher.getInstance();
		dao = (NotificationDAO) RssBrokerUtils.getBeanFactory().getBean("notificationDAO");
		adapters = (AdapterManager) RssBrokerUtils.getBeanFactory().getBean("adapterManager");
		// The test keystore is copied into the data directory under the sandbox certificate's
		// name. The registration string is its absolute path, a bar, and its password.
		File file = new File(TestServer.getDataDir(), "apns-certificate-sandbox.p12");
		FileUtils.copyFile(new File("src/test/resources/soap-keystore.p12"), file);
		certificate = file.getAbsolutePath() + "|secret";
	}

	private static Scriptable js(String source) {
		Context cx = Context.enter();
		try {
			// The parentheses make Rhino read an object literal as an expression rather than a
			// block, so "{a: 1}" gives an object.
			return (Scriptable) cx.evaluateString(cx.initStandardObjects(), "(" + source + ")", "test", 1, null);
		} finally {
			Context.exit();
		}
	}

	private static void waitFor(List<?> list, int size) throws InterruptedException {
		// Polls up to 100 times with 50 ms sleeps, about 5 seconds. The exact size is asserted
		// after that, so a list that grew too large also fails.
		for (int i = 0; i < 100 && list.size() < size; i++) {
			Thread.sleep(50);
		}
		assertEquals(size, list.size());
	}

	private static EventSource eventSource(String name) {
		return (EventSource) adapters.getAdapter("news").getEventSources().get(name);
	}

	/** The callbacks the news adapter's script recorded since the last call, then the poll count. */
	private static String[] scriptCalls() {
		Adapter adapter = adapters.getAdapter("news");
		InvocationResult result = ((DataAccessServiceImpl) RssBrokerUtils.getBeanFactory().getBean("dataAccessService"))
				.invokeDynamicProcedure("getCalls", adapter, null, new JavaScriptProcedureInvoker(adapter, "getCalls"), null);
		return new String[] { (String) result.getData().get("calls", result.getData()),
				String.valueOf(result.getData().get("polls", result.getData())) };
	}

	private static DeviceSubscription subscription(String token) {
		List<DeviceSubscription> found = dao.findDeviceSubscriptionsByToken(token);
		// Only the first subscription with the token is returned, or null when there is none.
		return found.isEmpty() ? null : found.get(0);
	}

	@Test
	public void applicationsAreRegisteredStoredAndRegisteredAgainAtStart() throws Exception {
		dispatcher.registerApplication(MediatorType.Apple, "stored", certificate, true);
		RegisteredApplication stored = dao.getRegisteredApplications("stored", MediatorType.Apple).get(0);
		// The stored data is an array whose second element holds the flag given at registration.
		assertEquals(Boolean.TRUE, ((Object[]) stored.getData())[1]);

		// A new dispatcher sharing the same DAO stands for a restart: init must register the
		// stored application again, or the send below would not reach the APNS test server.
		Dispatcher restarted = new Dispatcher();
		restarted.setNotificationDAO(dao);
		APNSMediator mediator = new APNSMediator();
		restarted.setMediators(Arrays.<Mediator>asList(mediator));
		restarted.init();
		ApnsStandIn apns = TestServer.getApnsStandIn();
		// The APNS test server is shared, so the test waits for one message more than it had
		// already received.
		int before = apns.getReceived().size();
		restarted.sendNotification(new APNSNotification(js("{applicationId: 'stored', token: '" + TOKEN + "', APNS: {badge: 1, payload: {}}}")));
		waitFor(apns.getReceived(), before + 1);
		mediator.destroy();

		dispatcher.unregisterApplication(MediatorType.Apple, "stored");
		assertTrue(dao.getRegisteredApplications("stored", MediatorType.Apple).isEmpty());
	}

	@Test
	public void mpnsSendsRawTileAndToastAndDropsExpiredChannels() throws Exception {
		MpnsStandIn mpns = new MpnsStandIn();
		try {
			// Microsoft applications are registered with an empty certificate.
			dispatcher.registerApplication(MediatorType.Microsoft, "wpApp", "", true);
			dispatcher.sendNotification(new MPNSNotification(js("{applicationId: 'wpApp', token: '" + mpns.uri("ch1") + "', MPNS: {"
					+ "raw: {payload: {news: 'x'}}, tile: {title: 'T', count: 3}, toast: {text1: 'Hi', text2: 'there', alias: 'n'}}}")));
			// One notification with raw, tile and toast parts makes three requests. Their class
			// and target headers read 3 with no target, 1 with token, and 2 with toast.
			waitFor(mpns.getReceived(), 3);
			StringBuilder headers = new StringBuilder();
			for (MpnsStandIn.Received received : mpns.getReceived()) {
				headers.append(received.notificationClass).append(received.target).append(' ');
				assertTrue(received.body, received.body.contains("news") || received.body.contains("Hi") || received.body.contains(">3<"));
			}
			assertTrue(headers.toString(), headers.toString().contains("3null") && headers.toString().contains("1token") && headers.toString().contains("2toast"));

			dispatcher.sendNotification(new MPNSNotification(js("{applicationId: 'wpApp', token: '" + mpns.uri("ch1") + "', MPNS: {tile: {title: 'U'}}}")));
			waitFor(mpns.getReceived(), 4);
			String tile = mpns.getReceived().get(3).body;
			// A tile sent without a count must leave the Count element out.
			assertTrue(tile, tile.contains(">U<") && !tile.contains("Count"));

			// The Windows Phone user agent makes the subscription below an MPNS one.
			ClientData.getInstance().setUserAgent("Windows Phone 8");
			String expired = mpns.uri("expired");
			eventSource("headlines").subscribe("wp1", "walter", "wpApp", "w", expired, "{}", null);
			mpns.expire("expired");
			dispatcher.sendNotification(new MPNSNotification(subscription(expired), js("{MPNS: {toast: {text1: 'gone', alias: 'w'}}}")));
			// An expired channel makes the dispatcher delete the subscription on another thread,
			// so the test polls until it is gone.
			for (int i = 0; i < 100 && subscription(expired) != null; i++) {
				Thread.sleep(50);
			}
			assertNull(subscription(expired));

			// an endpoint that answers 404 without the status headers
			String gone = TestServer.url("/console/api/no-channel");
			// A console URL with no handler answers 404 without the MPNS status headers, and that
			// must also remove the subscription.
			eventSource("headlines").subscribe("wp2", "wendy", "wpApp", "w", gone, "{}", null);
			dispatcher.sendNotification(new MPNSNotification(subscription(gone), js("{MPNS: {toast: {text1: 'gone', alias: 'w'}}}")));
			for (int i = 0; i < 100 && subscription(gone) != null; i++) {
				Thread.sleep(50);
			}
			assertNull(subscription(gone));
		} finally {
			mpns.stop();
			// Reading the script calls discards the callbacks this test caused, so a later test
			// sees only its own.
			scriptCalls();
		}
	}

	@Test
	public void apnsSendsToSubscribedDevicesMaintainsAndSimulates() throws Exception {
		ApnsStandIn apns = TestServer.getApnsStandIn();
		dispatcher.registerApplication(MediatorType.Apple, "iosApp", certificate, true);
		ClientData.getInstance().setUserAgent("Mozilla/5.0 (iPhone)");
		eventSource("headlines").subscribe("ios1", "ian", "iosApp", "breaking", TOKEN, "{}", null);
		int before = apns.getReceived().size();
		dispatcher.sendNotification(new APNSNotification(subscription(TOKEN),
				js("{APNS: {alert: 'Hello', badge: 2, sound: 'ding', payload: {story: 'Storm warning'}}}")));
		waitFor(apns.getReceived(), before + 1);
		ApnsStandIn.Received received = apns.getReceived().get(before);
		assertEquals(TOKEN, received.token);
		// The delivered payload must hold the alert, badge, sound and custom payload, and also the
		// alias key with the subscription's alias.
		assertTrue(received.payload, received.payload.contains("Hello") && received.payload.contains("\"badge\":2")
				&& received.payload.contains("ding") && received.payload.contains("alias") && received.payload.contains("breaking")
				&& received.payload.contains("Storm warning"));

		// Marking the token inactive on the APNS test server lets maintain find it and delete the
		// subscription.
		apns.addInactiveToken(TOKEN);
		dispatcher.maintain();
		assertNull(subscription(TOKEN));

		dispatcher.setSimulationMode(true);
		try {
			dispatcher.registerApplication(MediatorType.Apple, "simulated", certificate, true);
			dispatcher.sendNotification(new APNSNotification(js("{applicationId: 'simulated', token: '" + TOKEN + "', APNS: {badge: 1, payload: {}}}")));
			// In simulation mode nothing is sent, so there is no message to wait for; after a
			// fixed pause the count must still be before + 1.
			Thread.sleep(500);
			assertEquals(before + 1, apns.getReceived().size());
		} finally {
			dispatcher.setSimulationMode(false);
			scriptCalls();
		}
	}

	@Test
	public void subscriptionsRunTheScriptCallbacks() throws Exception {
		// Clears the earlier record, so the first check sees only this subscribe.
		scriptCalls();
		EventSource headlines = eventSource("headlines");
		int users = headlines.getNumberOfSubscribedUsers();
		ClientData.getInstance().setUserAgent("Mozilla/5.0 (Android)");
		assertTrue(headlines.subscribe("dev1", "alice", "app1", "a1", "tok-alice", "{}", null).isSuccess());
		assertEquals("userSubscribe:alice,deviceSubscribe:alice:dev1", scriptCalls()[0]);

		UserSubscription alice = dao.getOrCreateUserSubscription("alice", headlines.getQName(), false);
		// Saved state must come back as a script object, and the new user raises the
		// subscribed-user count by one.
		alice.save(js("{state: {seen: 3}}"));
		assertTrue(dao.getOrCreateUserSubscription("alice", headlines.getQName(), false).asScriptable().get("state", null) instanceof Scriptable);
		assertEquals(users + 1, headlines.getNumberOfSubscribedUsers());

		JSONObject response = new JSONObject();
		UserIdentity aliceIdentity = new UserIdentity("m", "alice", "alice", null, null, null);
		UserSubscriptionData.addSubscriptionDataToResponse(aliceIdentity, response, new Device("dev1", "android", "x"));
		assertTrue(response.toString(), response.toString().contains("\"token\":\"tok-alice\"") && response.toString().contains("\"eventSource\":\"headlines\""));

		// Bob subscribing on alice's device dev1 changes the device's user: alice's device and
		// user subscriptions are removed before bob's are made.
		assertTrue(headlines.subscribe("dev1", "bob", "app1", "b1", "tok-bob", "{}", null).isSuccess());
		assertEquals("userChange,deviceUnsubscribe:alice:dev1,userUnsubscribe:alice,userSubscribe:bob,deviceSubscribe:bob:dev1", scriptCalls()[0]);
		assertNull(dao.getOrCreateUserSubscription("alice", headlines.getQName(), false));

		// With a phone number given, the subscription's token is that number, and removing the SMS
		// subscription deletes it.
		assertTrue(headlines.subscribe("dev2", "carol", "app1", "c1", "tok-carol", "{}", "+15550100").isSuccess());
		response = new JSONObject();
		UserSubscriptionData.addSMSSubscriptionDataToResponse(new UserIdentity("m", "carol", "carol", null, null, null), response,
				new Device("dev2", "android", "x"));
		assertTrue(response.toString(), response.toString().contains("\"token\":\"+15550100\""));
		headlines.removeSMSSubscription(Arrays.asList("+15550100"));
		assertNull(subscription("+15550100"));

		assertTrue(headlines.unsubscribe("dev1", "bob", null).isSuccess());
		String calls = scriptCalls()[0];
		// startsWith is used because the record still holds carol's callbacks from the subscribe
		// above.
		assertTrue(calls, calls.startsWith("userSubscribe:carol,deviceSubscribe:carol:dev2,deviceUnsubscribe:bob:dev1,userUnsubscribe:bob"));
	}

	@Test
	public void aFailedCallbackKeepsTheSubscriptionsAsTheyWere() throws Exception {
		ClientData.getInstance().setUserAgent("Mozilla/5.0 (Android)");
		EventSource picky = eventSource("picky");
		// When a callback fails, the subscribe fails and neither the device nor the user
		// subscription is stored.
		assertFalse(picky.subscribe("dev4", "paul", "app1", "p", "tok-paul", "{}", null).isSuccess());
		assertNull(subscription("tok-paul"));
		assertNull(dao.getOrCreateUserSubscription("paul", picky.getQName(), false));
		EventSource strict = eventSource("strict");
		assertFalse(strict.subscribe("dev3", "dave", "app1", "d", "tok-dave", "{}", null).isSuccess());
		assertNull(dao.getOrCreateUserSubscription("dave", strict.getQName(), false));

		EventSource sticky = eventSource("sticky");
		assertTrue(sticky.subscribe("dev5", "sara", "app1", "s", "tok-sara", "{}", null).isSuccess());
		// A failed unsubscribe callback leaves the device subscription in place.
		assertFalse(sticky.unsubscribe("dev5", "sara", null).isSuccess());
		assertEquals("dev5", subscription("tok-sara").getDevice());
	}

	@Test
	public void storedRowsTakeWhatTheyAreGiven() throws Exception {
		ClientData.getInstance().setUserAgent("Mozilla/5.0 (Android)");
		EventSource headlines = eventSource("headlines");
		// A null alias is accepted, and a second token for the same device is stored for that
		// device.
		assertTrue(headlines.subscribe("dev6", "nina", "app1", null, "tok-nina", "{}", null).isSuccess());
		assertTrue(headlines.subscribe("dev6", "nina", "app1", null, "tok-nina-2", "{}", null).isSuccess());
		assertEquals("dev6", subscription("tok-nina-2").getDevice());
		scriptCalls();

		RegisteredApplication application = new RegisteredApplication();
		application.setApplicationId("byPlatform");
		// The platform is set as a string; the application must then be found by
		// MediatorType.Microsoft.
		application.setPlatformStr("Microsoft");
		application.setData("");
		dao.saveRegisteredApplication(application);
		RegisteredApplication stored = dao.getRegisteredApplications("byPlatform", MediatorType.Microsoft).get(0);
		// writeObject throws if the stored row cannot be serialized.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(stored);
		dao.deleteRegisteredApplication("byPlatform", MediatorType.Microsoft);
	}

	@Test
	public void pollSourcesRunTheirCallbackOnTheirInterval() throws Exception {
		// The ".0" suffix of the script's number is removed before parsing. After 2.5 s the poll
		// count must have grown.
		int polls = Integer.parseInt(scriptCalls()[1].replace(".0", ""));
		Thread.sleep(2500);
		assertTrue(Integer.parseInt(scriptCalls()[1].replace(".0", "")) > polls);
	}

	@Test
	public void mistakesTheCodeChecks() {
		// An adapter name that is not deployed gives null.
		assertNull(adapters.getAdapter("nameless"));
		try {
			eventSource("headlines").subscribe(null, "erin", "app1", "e", "tok", "{}", null);
			fail("no device id");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Client device ID is unknown"));
		}
		// Unsubscribing a user with no subscription fails with a single error message naming that
		// user.
		InvocationResult result = eventSource("headlines").unsubscribe("dev9", "nobody", null);
		assertFalse(result.isSuccess());
		assertEquals("[No user subscription found for nobody]", result.getErrorMessages().toString());
	}

}
