/*
 * Runs adapter procedures (HTTP, CastIron and JavaScript) against a local TestBackend and checks
 * the JSON they return. start writes one folder per adapter, holding its script and its
 * connectionPolicy XML, under the test server's data dir, then loads them all with an
 * AdapterManager. Each test goes through invoke, which evaluates a script array of parameters and
 * calls invokeDynamicProcedure. invoke returns three strings: success, the data as JSON, and the
 * error messages. The static fields are shared by every test and set once in start, so start must
 * run before any test.
 */
package com.ralsalor.adapters.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralsalor.adapters.ci.CastIron;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.integration.js.JavaScriptProcedureInvoker;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.model.ProcedureInvoker;
import com.ralsalor.integration.services.api.AdapterManager;
import com.ralsalor.integration.services.impl.DataAccessServiceImpl;
import com.ralsalor.server.TestServer;
import com.ralsalor.server.integration.api.InvocationResult;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;

public class AdapterTest {

	/**
	 * Set in start and shared by all tests; stop releases the adapters and the backend.
	 */
	private static TestBackend backend;
	private static AdapterManager adapters;
	private static DataAccessServiceImpl dataAccess;

	/**
	 * Writes root/name/name.js and, when policy is not null, root/name/name.xml with the policy
	 * inside a connectionPolicy element.
	 */
	private static void writeAdapter(File root, String name, String script, String policy) throws Exception {
		FileUtils.writeStringToFile(new File(root, name + "/" + name + ".js"), script, "UTF-8");
		if (policy != null) {
			FileUtils.writeStringToFile(new File(root, name + "/" + name + ".xml"), "<connectionPolicy>" + policy + "</connectionPolicy>", "UTF-8");
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// The test server starts first, because the adapters' folder below lies in its data dir.
		TestServer.start();
		backend = new TestBackend();
		int port = backend.http.getAddress().getPort();
		File root = new File(TestServer.getDataDir(), "test-adapters");
		// local points an adapter at the backend's plain HTTP port on the loopback address.
		String local = "<domain>127.0.0.1</domain><port>" + port + "</port>";
		// The %s takes an optional serverIdentity; "anon" gets an empty one, so its /basic call
		// answers 401 unless the call passes an identity.
		String basic = "<authentication><basic/>%s</authentication>";
		writeAdapter(root, "backend", "function hello(name) { return {greeting: 'hi ' + name}; }\nfunction boom() { throw new Error('bad input'); }",
				local + String.format(basic, "<serverIdentity><username>user</username><password>pass</password></serverIdentity>"));
		writeAdapter(root, "anon", "", local + String.format(basic, ""));
		// The domain cannot be reached, so the request only arrives through the proxy; the backend
		// then echoes the original host in its text.
		writeAdapter(root, "proxied", "", "<domain>backend.invalid</domain><proxy><domain>127.0.0.1</domain><port>" + port + "</port></proxy>");
		writeAdapter(root, "secure", "", "<protocol>https</protocol><domain>127.0.0.1</domain><port>" + backend.https.getAddress().getPort() + "</port>");
		// The port is not a number, and mistakesTheCodeChecks expects this adapter to be missing
		// from the manager.
		writeAdapter(root, "badport", "", "<domain>127.0.0.1</domain><port>eighty</port>");
		adapters = new AdapterManager();
		adapters.setAdaptersDir(root.getPath());
		adapters.init();
		// Cast to the implementation, because invoke needs its invokeDynamicProcedure.
		dataAccess = (DataAccessServiceImpl) RssBrokerUtils.getBeanFactory().getBean("dataAccessService");
	}

	@AfterClass
	public static void stop() {
		adapters.destroy();
		backend.stop();
	}

	/** Invokes the procedure of the adapter with the parameters (a script array); the result's data as JSON. */
	private static String[] invoke(String adapterName, ProcedureInvoker invoker, String params) {
		Adapter adapter = adapters.getAdapter(adapterName);
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			// The script's last expression is its value and must be a script object; an array with
			// extra properties, such as requestType, works too.
			Scriptable parameters = (Scriptable) cx.evaluateString(scope, params, "params", 1, null);
			InvocationResult result = dataAccess.invokeDynamicProcedure("proc", adapter, null, invoker, parameters);
			// Stringify without indentation gives compact JSON, so the tests can match fragments
			// such as "\"a\":\"1\"". A failed call gives an empty data string.
			String data = result.isSuccess() ? (String) NativeJSON.stringify(cx, scope, result.getData(), null, null) : "";
			return new String[] { String.valueOf(result.isSuccess()), data, result.getErrorMessages().toString() };
		} finally {
			Context.exit();
		}
	}

	private static String http(String adapterName, String options) {
		String[] result = invoke(adapterName, new HTTP(), "[" + options + "]");
		// The error messages are the assertion's message, so a failing call shows why it failed.
		assertEquals(result[2], "true", result[0]);
		return result[1];
	}

	private static void assertContains(String text, String... parts) {
		for (String part : parts) {
			assertTrue(text, text.contains(part));
		}
	}

	@Test
	public void methodsSendTheirParametersHeadersCookiesAndBody() {
		assertContains(http("backend", "{method:'get', path:'echo', parameters:{a:'1'}, headers:{'X-Test':'yes'}, cookies:{c1:'v1'}}"),
				"\"method\":\"GET\"", "\"query\":\"a=1\"", "\"path\":\"/echo\"", "\"h-x-test\":\"yes\"", "\"h-cookie\":\"c1=v1\"", "\"statusCode\":200");
		assertContains(http("backend", "{method:'post', path:'/echo', body:{contentType:'application/json', content:'{\"x\":1}'}}"),
				"\"method\":\"POST\"", "\"body\":\"{'x':1}\"", "\"h-content-type\":\"application/json; charset=UTF-8\"");
		assertContains(http("backend", "{method:'PUT', path:'/echo', body:{contentType:'text/plain', content:'new'}}"), "\"method\":\"PUT\"", "\"body\":\"new\"");
		// The expected query "null" shows that DELETE does not send the parameters.
		assertContains(http("backend", "{method:'delete', path:'/echo', parameters:{a:'1'}}"), "\"method\":\"DELETE\"", "\"query\":\"null\"");
		String head = http("backend", "{method:'head', path:'/echo'}");
		assertContains(head, "\"statusCode\":200", "\"responseHeaders\":{");
		// A HEAD response has no body, so the echoed "method" must be absent.
		assertFalse(head, head.contains("\"method\""));
	}

	@Test
	public void responsesAreParsedByTheirContentType() {
		assertContains(http("backend", "{method:'get', path:'/array'}"), "\"array\":[1,2]");
		assertContains(http("backend", "{method:'get', path:'/xml'}"), "\"root\":{", "\"a\":\"1\"", "\"item\":[\"x\",\"y\"]");
		assertContains(http("backend", "{method:'get', path:'/text'}"), "\"text\":\"hello\\nworld\"", "\"X-twice\":[\"a\",\"b\"]",
				"\"statusReason\":\"OK\"", "\"responseTime\":", "\"totalTime\":");
		// returnedContentType overrides the response's own type, so the XML comes back as plain
		// text.
		assertContains(http("backend", "{method:'get', path:'/xml', returnedContentType:'text/plain'}"), "\"text\":\"<root");
		assertContains(http("backend", "{method:'get', path:'/identity'}"), "\"text\":\"plain\"");
	}

	@Test
	public void authenticationProxyConnectAsAndHttps() {
		assertContains(http("backend", "{method:'get', path:'/basic'}"), "\"text\":\"welcome\"");
		assertContains(http("anon", "{method:'get', path:'/basic'}"), "\"statusCode\":401");
		// An identity given in the call replaces the missing serverIdentity of "anon".
		assertContains(http("anon", "{method:'get', path:'/basic', identity:{userId:'user', credentials:'pass'}}"), "\"text\":\"welcome\"");
		assertContains(http("proxied", "{method:'get', path:'/anything'}"), "\"text\":\"proxied backend.invalid\"");
		assertContains(http("secure", "{method:'get', path:'/text'}"), "\"text\":\"hello\\nworld\"");
	}

	@Test
	public void castIronRunsHttpOrFailsOnAnotherRequestType() {
		String[] result = invoke("backend", new CastIron(), "var p = [{method:'get', path:'/text'}]; p.requestType = 'http'; p");
		assertContains(result[1], "\"text\":\"hello\\nworld\"");
		// Any requestType other than http must fail with the message checked below.
		result = invoke("backend", new CastIron(), "var p = [{method:'get', path:'/text'}]; p.requestType = 'soap'; p");
		assertEquals("false", result[0]);
		assertContains(result[2], "Unsupported requestType for Cast Iron adapater soap");
	}

	@Test
	public void javaScriptProceduresReturnTheirObjectOrFail() {
		Adapter adapter = adapters.getAdapter("backend");
		assertContains(invoke("backend", new JavaScriptProcedureInvoker(adapter, "hello"), "['bob']")[1], "\"greeting\":\"hi bob\"");
		String[] failed = invoke("backend", new JavaScriptProcedureInvoker(adapter, "boom"), "[]");
		assertEquals("false", failed[0]);
		assertContains(failed[2], "bad input");
	}

	@Test
	public void mistakesTheCodeChecks() {
		// These calls only check the error text in result[2]; their success flag is not asserted.
		assertContains(invoke("backend", new HTTP(), "[{method:'patch', path:'/echo'}]")[2], "Unsupported HTTP method 'patch'");
		assertContains(invoke("backend", new HTTP(), "[{method:'get'}]")[2], "'path' is missing");
		assertContains(invoke("backend", new HTTP(), "[{path:'/echo'}]")[2], "'method' is missing");
		assertNull(adapters.getAdapter("badport"));
	}
}
