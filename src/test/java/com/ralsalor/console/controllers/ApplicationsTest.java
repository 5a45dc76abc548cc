/*
 * Tests the console's applications REST API against the shared test server through one HTTP
 * client. Archives are built in memory by `zip` and `wlapp`, uploaded as multipart forms, and the
 * JSON answers are checked as text or parsed to find environment ids. Every request goes through
 * `send`, which reduces a response to its status, body and Content-Disposition. The tests share
 * one server and one data directory, so each uses its own application names. One test launches
 * separate server processes on its own port and data directory.
 */
package com.ralsalor.console.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.gadgets.api.WidgetService;
import com.ralsalor.server.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class ApplicationsTest {

	/**
	 * Path prefix of the applications API; the helpers add the operation and its argument, as in
	 * get/shop.
	 */
	private static final String API = "/console/api/applications/";
	/**
	 * A small byte array stored as the thumbnail and later compared byte for byte with what the
	 * server returns.
	 */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };

	/**
	 * One client is created for the whole class and shared by every test, including the requests
	 * to the separately launched servers.
	 */
	private static CloseableHttpClient http;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		http = HttpClients.createDefault();
	}

	/** A zip of name, content pairs; a name ending with / is a folder. */
	private static byte[] zip(Object... entries) throws Exception {
		// The arguments are read in pairs of name and content, so an odd count fails on entries[i
		// + 1]. A null content leaves the entry empty, a String is written as UTF-8, and anything
		// else must be a byte array.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry((String) entries[i]));
			if (entries[i + 1] != null) {
				zip.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8") : (byte[]) entries[i + 1]);
			}
		}
		zip.close();
		return bytes.toByteArray();
	}

	/** An application archive with meta/deployment.data (plus the extra properties), www/, preview/ and the extra entries. */
	private static byte[] wlapp(String appId, String env, String properties, Object... extra) throws Exception {
		// The 10 slots hold the five base name and content pairs, and the extras follow them. A
		// ZipOutputStream rejects duplicate entry names, so an extra entry must not reuse a base
		// name such as www/index.html.
		Object[] entries = new Object[10 + extra.length];
		// The extra properties are appended after the version line. Given "securityTest=X", the
		// file ends with a fourth line; given "", it has only the three fixed lines.
		Object[] base = { "meta/deployment.data", "applicationId=" + appId + "\nenvironment=" + env + "\nversion=1.0\n" + properties,
				"meta/thumbnail.png", PNG, "www/", null, "www/index.html", "<html/>", "preview/", null };
		System.arraycopy(base, 0, entries, 0, 10);
		System.arraycopy(extra, 0, entries, 10, extra.length);
		return zip(entries);
	}

	private static String[] send(HttpUriRequest request) throws Exception {
		HttpResponse response = http.execute(request);
		// A missing header becomes "" rather than null, so tests can compare the third element
		// directly.
		String disposition = response.getFirstHeader("Content-Disposition") == null ? "" : response.getFirstHeader("Content-Disposition").getValue();
		return new String[] { String.valueOf(response.getStatusLine().getStatusCode()),
				response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8"), disposition };
	}

	private static String[] get(String path) throws Exception {
		return send(new HttpGet(TestServer.url(API + path)));
	}

	private static String[] post(String path, String form) throws Exception {
		HttpPost post = new HttpPost(TestServer.url(API + path));
		post.setEntity(new StringEntity(form, ContentType.APPLICATION_FORM_URLENCODED));
		return send(post);
	}

	private static String[] upload(String path, byte[] file) throws Exception {
		return uploadTo(TestServer.url(API + path), file);
	}

	/** A multipart/form-data POST of one file. */
	private static String[] uploadTo(String url, byte[] file) throws Exception {
		// The nanoTime suffix makes it unlikely that the boundary occurs inside the file bytes.
		// The single part is named file, with filename f.
		String boundary = "----test" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(file);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		HttpPost post = new HttpPost(url);
		// The boundary has to travel as a parameter of the multipart Content-Type, or the server
		// cannot split the body into its parts.
		post.setEntity(new ByteArrayEntity(body.toByteArray(), ContentType.create("multipart/form-data").withParameters(
				new org.apache.http.message.BasicNameValuePair("boundary", boundary))));
		return send(post);
	}

	private static String deploy(String appId, String env, String properties, Object... extra) throws Exception {
		// The status is the JSON body of the upload answer; when the check fails, the assertion
		// message shows the whole status.
		String status = upload("upload", wlapp(appId, env, properties, extra))[1];
		assertTrue(status, status.startsWith("{") && status.contains("\"severity\":\"SUCCESS\""));
		return status;
	}

	/** The id of the application's (only) environment, from get/{name}. */
	private static String appId(String name) throws Exception {
		JSONObject model = JSONObject.parse(get("get/" + name)[1]);
		// Only the first environment is read, so with several environments the result depends on
		// the order the server lists them in.
		return String.valueOf(((JSONObject) ((JSONArray) model.get("environments")).get(0)).get("id"));
	}

	private static JSONObject environment(String name) throws Exception {
		// Fetches the application again on each call, so assertions made after a POST see the
		// stored state rather than an older copy.
		return (JSONObject) ((JSONArray) JSONObject.parse(get("get/" + name)[1]).get("environments")).get(0);
	}

	@Test
	public void uploadedApplicationsAreListedWithTheirThumbnail() throws Exception {
		// One upload holds a single archive; the next one holds a zip of two archives, and the
		// bundle of both must deploy as one successful upload.
		assertTrue(deploy("shop", "android", "").contains("deployed"));
		String bundle = upload("upload", zip("a.wlapp", wlapp("bundleB", "iphone", ""), "b.wlapp", wlapp("bundleA", "android", "")))[1];
		assertTrue(bundle, bundle.contains("\"severity\":\"SUCCESS\""));

		String all = get("all")[1];
		// The listing is expected to be ordered by name: bundleA, then bundleB, then shop,
		// whatever order they were uploaded in.
		assertTrue(all, all.indexOf("\"bundleA\"") < all.indexOf("\"bundleB\"") && all.indexOf("\"bundleB\"") < all.indexOf("\"shop\""));
		String[] shop = get("get/shop");
		assertTrue(shop[1], shop[1].contains("\"name\":\"shop\"") && shop[1].contains("\"environment\":\"android\""));
		HttpResponse thumbnail = http.execute(new HttpGet(TestServer.url(API + "thumbnail/shop")));
		assertArrayEquals(PNG, EntityUtils.toByteArray(thumbnail.getEntity()));

		File resources = new File(TestServer.getDataDir(), "resources");
		File[] folders = resources.listFiles();
		int count = folders.length;
		// Deletes only the shop/android unpacked folders. The synchronisation from the database
		// must recreate them, so the folder count matches the count taken before.
		for (File folder : folders) {
			if (folder.getName().startsWith("shop_android")) {
				FileUtils.deleteDirectory(folder);
			}
		}
		((WidgetService) RssBrokerUtils.getBeanFactory().getBean("widgetService")).syncApplicationsFromDBTransaction();
		assertEquals(count, resources.listFiles().length);
	}

	@Test
	public void uploadFaultsTheCodeChecksGiveAnErrorStatus() throws Exception {
		// Each archive lacks one required part: the meta folder, the deployment.data file, or the
		// www folder. The fourth names an unknown security test, and that name must appear in the
		// error.
		assertTrue(upload("upload", zip("www/index.html", "x"))[1].contains("no meta folder"));
		assertTrue(upload("upload", zip("meta/other.txt", "x"))[1].contains("no meta/deployment.data"));
		assertTrue(upload("upload", zip("meta/deployment.data", "applicationId=nowww\nenvironment=android\nversion=1.0", "preview/", null))[1]
				.contains("no www folder"));
		assertTrue(upload("upload", wlapp("badtest", "android", "securityTest=NoSuchTest"))[1].contains("NoSuchTest"));

		deploy("locked", "android", "");
		// While the version is locked, uploading the same application again gives an ERROR status.
		// Unlocking restores the flag, and a request without the lock parameter answers 500.
		post("setVersionLock/" + appId("locked"), "lock=true");
		assertTrue(environment("locked").get("versionLocked").equals(Boolean.TRUE));
		String status = upload("upload", wlapp("locked", "android", ""))[1];
		assertTrue(status, status.contains("\"severity\":\"ERROR\"") && status.contains("is locked"));
		post("setVersionLock/" + appId("locked"), "lock=false");
		assertEquals(Boolean.FALSE, environment("locked").get("versionLocked"));
		assertEquals("500", post("setVersionLock/" + appId("locked"), "")[0]);
	}

	@Test
	public void authenticityAndAccessRules() throws Exception {
		deploy("guarded", "android", "securityTest=AuthenticityTest");
		deploy("plain", "android", "");
		// The action is matched without regard to case, so "ignored" becomes IGNORED. An
		// application deployed without AuthenticityTest keeps ENABLED whatever action is sent.
		post("setAuthenticityRule/" + appId("guarded"), "action=ignored");
		assertEquals("IGNORED", environment("guarded").get("authenticityMode"));
		post("setAuthenticityRule/" + appId("guarded"), "action=DISABLED");
		assertEquals("DISABLED", environment("guarded").get("authenticityMode"));
		post("setAuthenticityRule/" + appId("plain"), "action=IGNORED");
		assertEquals("ENABLED", environment("plain").get("authenticityMode"));

		deploy("disabling", "android", "securityTest=RemoteDisableTest");
		String id = appId("disabling");
		// The localized messages travel as a URL-encoded JSON array inside the form, next to the
		// default message.
		String messages = "multiLanguageMessagesJSON=" + java.net.URLEncoder.encode("[{\"locale\":\"fr\",\"message\":\"Bloqu\u00e9\"}]", "UTF-8");
		assertTrue(post("setAccessRule/" + id, "action=BLOCK&message=Blocked&" + messages)[1].contains("SUCCESS"));
		assertEquals("block", environment("disabling").get("accessRule"));
		post("setAccessRule/" + id, "action=notify&message=Update&" + messages);
		assertEquals("notify", environment("disabling").get("accessRule"));
		assertTrue(post("setAccessRule/" + id, "action=BLOCK&message=x&multiLanguageMessagesJSON=not-json")[1].contains("not valid JSON"));
		// The percent-encoded value is a JSON array whose only entry has the locale zz_ZZ, which
		// the server must reject by name.
		assertTrue(post("setAccessRule/" + id, "action=BLOCK&message=x&multiLanguageMessagesJSON=%5B%7B%22locale%22%3A%22zz_ZZ%22%7D%5D")[1]
				.contains("Locale zz_ZZ is not valid"));
		// An unknown action answers 404. Deleting the access rule clears it, and a second delete
		// finds nothing and answers 404 too.
		assertEquals("404", post("setAccessRule/" + id, "action=explode&message=x&" + messages)[0]);
		post("setAccessRule/" + id, "action=delete&" + messages);
		assertEquals(null, environment("disabling").get("accessRule"));
		assertEquals("404", post("setAccessRule/" + id, "action=delete&" + messages)[0]);
	}

	@Test
	public void publishUrlsDescriptorAndBinary() throws Exception {
		deploy("mobileweb", "mobilewebapp", "");
		deploy("social", "facebook", "");
		// The gadget descriptor holds placeholders that the server must replace with the thumbnail
		// URL and the welcome page URL when it serves the file.
		deploy("gadget", "igoogle", "", "public/descriptor.xml", "<Module thumbnail=\"${thumbnail}\" url=\"${welcomePageURL}\"/>");
		deploy("phone", "android", "", "bin/phone.apk", "APK");

		assertTrue(get("getPublishUrl/" + appId("mobileweb"))[1].endsWith("/apps/mobileweb/mobilewebapp/"));
		assertTrue(get("getPublishUrl/" + appId("social"))[1].endsWith("/apps/social/facebook/fbcallback"));
		String[] descriptor = get("getPublicResource/" + appId("gadget"));
		assertTrue(descriptor[1], descriptor[1].contains("/apps/gadget/igoogle/defaultThumbnail.png") && descriptor[1].contains("/default/index.html"));
		assertEquals("attachment;filename=gadget-ig-descriptor.xml", descriptor[2]);
		// Asking for a public resource of an android application, or the binary of a mobile web
		// application, is a bad request and answers 400.
		assertEquals("400", get("getPublicResource/" + appId("phone"))[0]);
		String[] binary = get("getBinaryApp/" + appId("phone"));
		assertEquals("APK", binary[1]);
		assertEquals("attachment;filename=phone.apk", binary[2]);
		assertEquals("400", get("getBinaryApp/" + appId("mobileweb"))[0]);
	}

	@Test
	public void publishedApplicationsAreServed() throws Exception {
		deploy("site", "mobilewebapp", "securityTest=wl_unprotected", "www/default/index.html", "welcome", "www/default/css/a.css", "body{}");
		// Only the path of the publish URL is kept, so the files are fetched through TestServer
		// from that root.
		String root = new java.net.URL(get("getPublishUrl/" + appId("site"))[1]).getPath();
		assertEquals("welcome", TestServer.get(root)[1]);
		HttpResponse css = http.execute(new HttpGet(TestServer.url(root + "default/css/a.css")));
		assertEquals("text/css", css.getFirstHeader("Content-Type").getValue());
		assertEquals("body{}", EntityUtils.toString(css.getEntity()));
		// A missing file, the same application under an environment it was not deployed to, and an
		// unknown application each answer 404.
		assertEquals("404", TestServer.get(root + "default/none.css")[0]);
		assertEquals("404", TestServer.get("/apps/site/android/default/index.html")[0]);
		assertEquals("404", TestServer.get("/apps/nosite/mobilewebapp/")[0]);
	}

	@Test
	public void aRestartUnpacksTheMissingFoldersAgain() throws Exception {
		// This test runs its own server process on a fresh data directory and port, so deleting
		// resources cannot disturb the shared server.
		File dataDir = new File("target/test-restart");
		FileUtils.deleteDirectory(dataDir);
		int port = TestServer.freePort();
		String api = "http://127.0.0.1:" + port + API;
		Process server = TestServer.launch(dataDir, port);
		try {
			TestServer.awaitStart(server, port);
			assertTrue(uploadTo(api + "upload", wlapp("phoenix", "android", "", "bin/phoenix.apk", "APK"))[1].contains("SUCCESS"));
			// The first server is stopped and its unpacked resources are removed. The second start
			// must rebuild them from stored data, so the binary and the thumbnail are served
			// again.
			server.destroy();
			server.waitFor();
			FileUtils.deleteDirectory(new File(dataDir, "resources"));
			server = TestServer.launch(dataDir, port);
			TestServer.awaitStart(server, port);
			assertTrue(send(new HttpGet(api + "all"))[1].contains("\"phoenix\""));
			String id = String.valueOf(((JSONObject) ((JSONArray) JSONObject.parse(send(new HttpGet(api + "get/phoenix"))[1])
					.get("environments")).get(0)).get("id"));
			assertEquals("APK", send(new HttpGet(api + "getBinaryApp/" + id))[1]);
			assertArrayEquals(PNG, EntityUtils.toByteArray(http.execute(new HttpGet(api + "thumbnail/phoenix")).getEntity()));
		} finally {
			// `server` holds the second process once it has been launched, so this kills whichever
			// process is still current.
			server.destroyForcibly();
		}
	}

	@Test
	public void parseCsvOfLocalizedMessages() throws Exception {
		// The first row has an empty locale and sets the default text; each later row maps a
		// locale code to a language name, such as fr_FR to French France.
		String parsed = upload("parseCSV", ",Default text\nen,Hello\nfr_FR,Bonjour\n".getBytes("UTF-8"))[1];
		assertTrue(parsed, parsed.contains("\"defaultMessage\":\"Default text\"") && parsed.contains("\"language\":\"English\"")
				&& parsed.contains("\"language\":\"French France\"") && parsed.contains("\"message\":\"Bonjour\""));
		assertTrue(upload("parseCSV", "xx_YY,Nope\n".getBytes("UTF-8"))[1].contains("Locale xx_YY is not valid"));
	}

	@Test
	public void deletingAnEnvironmentThenTheApplication() throws Exception {
		deploy("twice", "android", "");
		deploy("twice", "iphone", "");
		String android = null;
		// Picks the id of the android environment. If none is listed, `android` stays null and the
		// delete request goes to the path .../null.
		for (Object environment : (JSONArray) JSONObject.parse(get("get/twice")[1]).get("environments")) {
			if ("android".equals(((JSONObject) environment).get("environment"))) {
				android = String.valueOf(((JSONObject) environment).get("id"));
			}
		}
		// Deleting one environment answers 204 and leaves only the iphone environment.
		assertEquals("204", post("deleteGadgetApplication/" + android, "")[0]);
		String remaining = get("get/twice")[1];
		assertTrue(remaining, remaining.contains("iphone") && !remaining.contains("android"));

		// Deleting the whole application removes it from the listing and removes every unpacked
		// folder whose name starts with twice.
		assertEquals("204", post("delete/twice", "")[0]);
		assertFalse(get("all")[1].contains("\"twice\""));
		for (File folder : new File(TestServer.getDataDir(), "resources").listFiles()) {
			assertFalse(folder.getName(), folder.getName().startsWith("twice"));
		}
	}
}
