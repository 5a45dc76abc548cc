/*
 * Tests server authentication through the HTTP login flow and through direct calls. Each `Client`
 * keeps its own cookies, so each is a separate session that logs in with j_security_check and out
 * with j_logout. The 401 bodies name the realm that is challenging, and a 404 means the request
 * passed every realm and reached a resource that does not exist. Other tests set script identities
 * on an authentication context and load login configurations from temporary files.
 */
package com.ralsalor.core.auth.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralsalor.server.TestServer;
import com.ralsalor.server.auth.impl.RalsaLorAuthenticationException;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class AuthenticationTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/** One client with its own session: the status code and body of each answer. */
	static class Client {
		/**
		 * A private cookie store per client keeps its session cookie apart from every other
		 * Client.
		 */
		final CloseableHttpClient http = HttpClients.custom().setDefaultCookieStore(new BasicCookieStore()).build();

		String[] get(String path) throws Exception {
			return answer(http.execute(new HttpGet(TestServer.url(path))));
		}

		String[] post(String path, String form) throws Exception {
			HttpPost post = new HttpPost(TestServer.url(path));
			post.setEntity(new StringEntity(form, ContentType.APPLICATION_FORM_URLENCODED));
			return answer(http.execute(post));
		}

		private String[] answer(HttpResponse response) throws Exception {
			// Reading the entity consumes it, which releases the connection; no charset is given,
			// so the entity's own or the library default applies.
			return new String[] { String.valueOf(response.getStatusLine().getStatusCode()), EntityUtils.toString(response.getEntity()) };
		}
	}

	private static void assertAnswer(String code, String bodyPart, String[] answer) {
		// The body is passed as the message, so a wrong status shows what the server said.
		assertEquals(answer[1], code, answer[0]);
		assertTrue(answer[1], answer[1].contains(bodyPart));
	}

	@Test
	public void formLoginChallengesFailsSucceedsAndLogsOut() throws Exception {
		Client client = new Client();
		// The order matters: a challenge, a 403 for the wrong password, a fresh challenge, a
		// successful login, then a 404, which shows the request now gets past authentication.
		// After logout the challenge returns.
		assertAnswer("401", "\"TestUserRealm\"", client.get("/console/api/protected/data"));
		assertAnswer("403", "WL-Authentication-Failure", client.post("/console/api/j_security_check", "j_username=alice&j_password=wrong"));
		assertAnswer("401", "challenges", client.get("/console/api/protected/data"));
		assertAnswer("200", "\"authenticated\":true", client.post("/console/api/j_security_check", "j_username=alice&j_password=secret"));
		assertEquals("404", client.get("/console/api/protected/data")[0]);
		assertAnswer("200", "loggedOut", client.post("/console/api/j_logout", ""));
		assertEquals("401", client.get("/console/api/protected/data")[0]);
	}

	/** A path of an SSO-protected resource whose second segment is no environment */
	private static final String SSO_PATH = "/console/api/ssoapp/data";

	/** A new session, logged in as the device, and as its user too when asked. */
	private static Client ssoSession(boolean asUser) throws Exception {
		// The device realm challenges first. With asUser, the SSO user realm challenges next, and
		// the 404 confirms that both logins passed.
		Client client = new Client();
		assertAnswer("401", "wl_deviceNoProvisioningRealm", client.get(SSO_PATH));
		client.post("/console/api/j_security_check", "j_username=device1&j_password=pw");
		if (asUser) {
			assertAnswer("401", "TestSsoUserRealm", client.get(SSO_PATH));
			client.post("/console/api/j_security_check", "j_username=alice&j_password=secret");
			assertEquals("404", client.get(SSO_PATH)[0]);
		}
		return client;
	}

	@Test
	public void ssoLoginIsFoundFromAnotherSessionOfTheDeviceUntilLogout() throws Exception {
		Client first = ssoSession(true);
		// A second session of the same device reaches the resource without a user login, because
		// it finds the SSO login of the first.
		assertEquals("404", ssoSession(false).get(SSO_PATH)[0]);
		// Logging out of the SSO realm alone ends that shared login, so a fresh device session is
		// challenged by the user realm again.
		first.post("/console/api/j_logout", "realm=TestSsoUserRealm");
		assertAnswer("401", "TestSsoUserRealm", ssoSession(false).get(SSO_PATH));

		// the SSO login module comes after the device's in the session's map
		ssoSession(true).post("/console/api/j_logout", "");
		assertAnswer("401", "TestSsoUserRealm", ssoSession(false).get(SSO_PATH));
	}

	@Test
	public void autoProvisioningUsesTheShippedDeviceRealm() throws Exception {
		Client client = new Client();
		// The authenticity realm challenges first; only after the device login does the
		// auto-provisioning realm challenge.
		assertAnswer("401", "wl_authenticityRealm", client.get("/console/api/autoapp/data"));
		client.post("/console/api/j_security_check", "j_username=device1&j_password=pw");
		assertAnswer("401", "wl_deviceAutoProvisioningRealm", client.get("/console/api/autoapp/data"));
	}

	@Test
	public void scriptIdentityLogsInAndOut() throws Exception {
		// The context is created without a request. A script object with userId sets an identity,
		// and passing null removes it.
		AuthenticationContext context = AuthenticationContext.getOrCreateAuthenticationContext(null);
		Context cx = Context.enter();
		try {
			Scriptable identity = cx.newObject(cx.initStandardObjects());
			identity.put("userId", identity, "bob");
			context.setUserIdentity("TestUserRealm", identity);
			assertEquals("bob", context.getIdentityForRealm("TestUserRealm").name);
			context.setUserIdentity("TestUserRealm", null);
			assertNull(context.getIdentityForRealm("TestUserRealm"));

			// A falsy isUserAuthenticated must make setUserIdentity throw. `fail` throws an
			// AssertionError, which the catch below does not take, so the test then fails.
			identity.put("isUserAuthenticated", identity, 0);
			context.setUserIdentity("TestUserRealm", identity);
			fail("an unauthenticated script identity is refused");
		} catch (RalsaLorAuthenticationException e) {
			assertNull(context.getIdentityForRealm("TestUserRealm"));
		} finally {
			// Each Context.enter must be paired with an exit on the same thread, even when an
			// assertion fails.
			Context.exit();
		}
	}

	/**
	 * One login module with a single user, and a realm that refers to it by name.
	 */
	private static final String MODULE = "<loginModule name=\"M\"><className>com.ralsalor.core.auth.ext.UsersLoginModule</className><parameter name=\"users\" value=\"a:b\"/></loginModule>";
	private static final String REALM = "<realm name=\"R\" loginModule=\"M\"><className>com.ralsalor.core.auth.ext.FormAuthenticator</className></realm>";

	/** Loads a configuration made of the given parts: "loaded", or the failure's message. */
	private static String load(String parts, LoginConfigurationService[] loaded) throws Exception {
		// Each load gets a fresh folder, so config.xml from an earlier call is never seen.
		File dir = new File(TestServer.getDataDir(), "auth-" + System.nanoTime());
		FileUtils.writeStringToFile(new File(dir, "config.xml"), "<loginConfiguration>" + parts + "</loginConfiguration>", "UTF-8");
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		// The service finds config.xml through the thread's context class loader. A loader rooted
		// at the new folder is set for the load, and the old loader is put back in finally.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { dir.toURI().toURL() }, AuthenticationTest.class.getClassLoader()));
		try {
			LoginConfigurationService service = new LoginConfigurationService();
			service.setAuthenticationConfigurationFile("config.xml");
			service.afterPropertiesSet();
			// `loaded` is set only on success, so after a failure it keeps the service from the
			// last successful load.
			loaded[0] = service;
			return "loaded";
		} catch (RuntimeException e) {
			// String.valueOf turns a null message into the text "null", which one assertion below
			// expects.
			return String.valueOf(e.getMessage());
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
		}
	}

	@Test
	public void configurationRulesAreCheckedAtStart() throws Exception {
		final List<String> log = new ArrayList<String>();
		// Collects the service's log messages, so warnings that do not stop loading can be
		// asserted on. The handler is never removed from the logger.
		Logger.getLogger(LoginConfigurationService.class.getName()).addHandler(new Handler() {
			public void publish(LogRecord record) {
				log.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		});
		LoginConfigurationService[] loaded = new LoginConfigurationService[1];
		String modules = "<loginModules>" + MODULE + "</loginModules>";
		// Each broken configuration must fail with its own message: a duplicate realm, a duplicate
		// module, a realm whose module is missing, and a custom test with no entry marked
		// isInternalUserID=true.
		assertTrue(load("<realms>" + REALM + REALM + "</realms>" + modules, loaded).contains("duplicated realm named: R"));
		assertTrue(load("<loginModules>" + MODULE + MODULE + "</loginModules>", loaded).contains("duplicated login module named: M"));
		assertTrue(load("<realms>" + REALM + "</realms>", loaded).contains("login module 'M'"));
		assertTrue(load("<realms>" + REALM + "</realms>" + modules + "<securityTests><customSecurityTest name=\"T\"><test realm=\"R\"/></customSecurityTest></securityTests>", loaded)
				.contains("T is missing an entry with isInternalUserID=true"));
		// Auto provisioning with no realms defined fails with a null message, after the warning
		// about auto provisioning has been logged.
		assertEquals("null", load("<securityTests><mobileSecurityTest name=\"T\"><testDeviceId provisioningType=\"auto\"/></mobileSecurityTest></securityTests>", loaded));
		assertTrue(log.toString(), log.toString().contains("Security test T enables auto provisioning"));
		assertEquals("loaded", load("<realms>" + REALM + "</realms>" + modules
				+ "<securityTests><mobileSecurityTest name=\"T\"><testUser realm=\"R\" sso=\"true\"/></mobileSecurityTest></securityTests>", loaded));

		// The realm now has an alias A, which must resolve as an existing realm. The unknown
		// module parameter color is only logged.
		String aliasedRealm = REALM.replace("name=\"R\"", "name=\"R\" alias=\"A\"");
		assertEquals("loaded", load("<realms>" + aliasedRealm + "</realms>" + modules.replace("</loginModule>", "<parameter name=\"color\" value=\"red\"/></loginModule>"), loaded));
		assertTrue(loaded[0].isExistingRealm("A"));
		assertTrue(log.toString(), log.toString().contains("'color'"));
	}
}
