/*
 * Runs the HTTP and HTTPS servers that the adapter tests call, both answering through the same
 * handler. The constructor binds both servers to ports the system picks and starts them, `handle`
 * chooses a canned answer from the request's path, and `send` writes every answer. Callers find
 * the real ports through the `http` and `https` fields and must call `stop` to release them.
 */
package com.ralsalor.adapters.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * The back end of the adapter tests, on free ports of 127.0.0.1 (HTTP and HTTPS). /echo answers
 * with a JSON description of the request; /array, /xml and /text answer with those types, /identity
 * text with a Content-Encoding header;
 * /basic asks for user:pass with Basic authentication; a request sent through it as a proxy
 * answers "proxied".
 */
class TestBackend implements HttpHandler {

	final HttpServer http;
	final HttpsServer https;

	/**
	 * Port 0 lets the system choose a free port, so callers read the real port from
	 * `http.getAddress()` or `https.getAddress()`. The HTTPS server presents the key from the
	 * PKCS12 test keystore, which is opened with the same password for the store and the key.
	 */
	TestBackend() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this);
		http.start();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("src/test/resources/ssl-keystore.p12"), "secret".toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "secret".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source make the context use the platform defaults;
		// only the server's own key is configured here.
		ssl.init(keys.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this);
		https.start();
	}

	/**
	 * A delay of 0 closes both servers at once, without waiting for open exchanges to finish.
	 */
	void stop() {
		http.stop(0);
		https.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// The request body is read in full before any branch runs, though only the echo branch
		// uses it.
		String body = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
		if (exchange.getRequestURI().isAbsolute()) {
			send(exchange, 200, "text/plain", "proxied " + exchange.getRequestURI().getHost());
		} else if (path.equals("/array")) {
			send(exchange, 200, "application/json", "[1,2]");
		} else if (path.equals("/xml")) {
			send(exchange, 200, "text/xml; charset=UTF-8", "<root a=\"1\"><item>x</item><item>y</item></root>");
		} else if (path.equals("/text")) {
			exchange.getResponseHeaders().add("X-Twice", "a");
			exchange.getResponseHeaders().add("X-Twice", "b");
			send(exchange, 200, "text/plain", "hello\nworld");
		} else if (path.equals("/identity")) {
			exchange.getResponseHeaders().add("Content-Encoding", "identity");
			send(exchange, 200, "text/plain; charset=UTF-8", "plain");
		} else if (path.equals("/basic")) {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			// Only an exact match of the header with "Basic " plus the Base64 of user:pass is
			// accepted; any other value or a missing header gets a 401 with a Basic challenge.
			if (("Basic " + Base64.encodeBase64String("user:pass".getBytes())).equals(auth)) {
				send(exchange, 200, "text/plain", "welcome");
			} else {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
				send(exchange, 401, "text/plain", "who are you");
			}
		} else {
			// The echo JSON is built by hand. A missing query prints as the word null, and double
			// quotes in the body become single quotes so the JSON stays valid.
			StringBuilder json = new StringBuilder("{\"method\":\"" + exchange.getRequestMethod() + "\",\"query\":\""
					+ exchange.getRequestURI().getRawQuery() + "\",\"path\":\"" + path + "\",\"body\":\"" + body.replace("\"", "'") + "\"");
			for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
				// Each header adds a key "h-" plus its lowercased name, holding only the first
				// value. For example, Accept: a, b repeated twice gives "h-accept":"a, b" from the
				// first line only.
				json.append(",\"h-").append(header.getKey().toLowerCase()).append("\":\"").append(header.getValue().get(0).replace("\"", "'")).append("\"");
			}
			send(exchange, 200, "application/json", json.append("}").toString());
		}
	}

	private void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", contentType);
		boolean head = exchange.getRequestMethod().equals("HEAD");
		// A length of -1 tells HttpExchange that no body follows, which HEAD needs. Any other
		// method sends the exact byte count of the UTF-8 body.
		exchange.sendResponseHeaders(code, head ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		if (!head) {
			out.write(bytes);
		}
		out.close();
	}
}
