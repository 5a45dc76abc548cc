package com.ralsalor.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Properties;

import com.ralsalor.stubs.ApnsStandIn;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Starts the server once for all tests, on a free port of 127.0.0.1 with a fresh data folder.
 */
public class TestServer {

	private static Main main;
	private static File dataDir;
	private static ApnsStandIn apns;

	/**
	 * synchronized with the null check gives one start even for parallel callers. main is set only
	 * after Main.start succeeds, so a failed start is retried by the next call.
	 */
	public static synchronized Main start() throws Exception {
		if (main == null) {
			dataDir = new File("target/test-data");
			FileUtils.deleteDirectory(dataDir);
			dataDir.mkdirs();
			apns = new ApnsStandIn("src/test/resources/ssl-keystore.p12", "secret");
			Properties settings = new Properties();
			settings.setProperty("push.apns.proxy.enabled", "true");
			settings.setProperty("push.apns.proxy.host", "127.0.0.1");
			settings.setProperty("push.apns.proxy.port", String.valueOf(apns.getPort()));
			settings.setProperty("ralsalor.adapters.dir", new File("src/test/resources/adapters").getAbsolutePath());
			settings.setProperty("ralsalor.http.host", "127.0.0.1");
			// Port 0 lets the OS choose; callers read the real port through Main.getPort, as url
			// does.
			settings.setProperty("ralsalor.http.port", "0");
			settings.setProperty("ralsalor.data.dir", dataDir.getAbsolutePath());
			settings.setProperty("ralsalor.auth.users", "device1:pw");
			settings.setProperty("ralsalor.ssl.keystore.path", new File("src/test/resources/ssl-keystore.p12").getAbsolutePath());
			settings.setProperty("ralsalor.ssl.keystore.password", "secret");
			settings.setProperty("ralsalor.soap.keystore.path", new File("src/test/resources/soap-keystore.p12").getAbsolutePath());
			settings.setProperty("ralsalor.soap.keystore.password", "secret");
			main = Main.start(store(settings, dataDir).getPath());
		}
		return main;
	}

	/**
	 * The file lands in the data folder, so that folder is never empty once the server has
	 * started.
	 */
	private static File store(Properties settings, File dataDir) throws IOException {
		File file = new File(dataDir, "test.properties");
		OutputStream out = new FileOutputStream(file);
		settings.store(out, null);
		out.close();
		return file;
	}

	/**
	 * Starts the server in a JVM of its own, on 127.0.0.1, with the data folder and the port
	 * (the process's output goes to server.log in the data folder).
	 */
	public static Process launch(File dataDir, int port) throws IOException {
		dataDir.mkdirs();
		Properties settings = new Properties();
		settings.setProperty("ralsalor.http.host", "127.0.0.1");
		settings.setProperty("ralsalor.http.port", String.valueOf(port));
		settings.setProperty("ralsalor.data.dir", dataDir.getAbsolutePath());
		// The child uses the test JVM's java binary and class path, so it runs Main with the
		// test's classes. It gets no keystore or proxy settings.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				Main.class.getName(), store(settings, dataDir).getPath()).redirectErrorStream(true)
				.redirectOutput(new File(dataDir, "server.log")).start();
	}

	/** Waits until the launched server accepts connections on the port. */
	public static void awaitStart(Process process, int port) throws Exception {
		// At most 600 tries 100 ms apart, about 60 s, and it stops early if the process dies; both
		// cases end in the exception.
		for (int i = 0; i < 600 && process.isAlive(); i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("The server did not start");
	}

	public static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/** The stand-in of Apple's push service that the server reaches as its APNS proxy. */
	public static ApnsStandIn getApnsStandIn() {
		return apns;
	}

	public static File getDataDir() {
		return dataDir;
	}

	public static String url(String path) throws Exception {
		// Building a URL starts the server if it is not running yet.
		return "http://127.0.0.1:" + start().getPort() + path;
	}

	/** A GET: the status code, then the body. */
	public static String[] get(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
		return answer(connection);
	}

	static String[] answer(HttpURLConnection connection) throws IOException {
		int code = connection.getResponseCode();
		// For codes of 400 and up, HttpURLConnection's getInputStream throws, so the error stream
		// is read. It can be null when there is no body, giving "".
		InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
		String body = in == null ? "" : IOUtils.toString(in, "UTF-8");
		return new String[] { String.valueOf(code), body };
	}
}
