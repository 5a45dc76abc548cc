/*
 * Stand-in (stubs/): a replacement for the Windows Phone push notification endpoints, which cannot
 * be reached from here. It serves HTTP on a free port of 127.0.0.1; its URLs (uri(channel)) are
 * the device channel URIs. It records each message with its headers and answers with the status
 * headers a real endpoint sends: Received, QueueFull for a full channel, 404 for an expired one.
 */
package com.ralsalor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class MpnsStandIn implements HttpHandler {

	/** A message a channel received, with its X-NotificationClass and X-WindowsPhone-Target headers. */
	public static class Received {
		public final String channel;
		public final String notificationClass;
		public final String target;
		public final String body;

		Received(String channel, String notificationClass, String target, String body) {
			this.channel = channel;
			this.notificationClass = notificationClass;
			this.target = target;
			this.body = body;
		}
	}

	private final HttpServer server;
	private final List<Received> received = new CopyOnWriteArrayList<Received>();
	private final Set<String> expired = new CopyOnWriteArraySet<String>();
	private final Set<String> full = new CopyOnWriteArraySet<String>();

	public MpnsStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/** @return the device URI of the channel */
	public String uri(String channel) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + channel;
	}

	public List<Received> getReceived() {
		return received;
	}

	public void expire(String channel) {
		expired.add(channel);
	}

	public void fill(String channel) {
		full.add(channel);
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String channel = exchange.getRequestURI().getPath().substring(1);
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		int status = 200;
		String notification = "Received", connection = "Connected", subscription = "Active";
		if (expired.contains(channel)) {
			status = 404;
			notification = "Dropped";
			connection = "Disconnected";
			subscription = "Expired";
		} else if (full.contains(channel)) {
			notification = "QueueFull";
		} else {
			received.add(new Received(channel, exchange.getRequestHeaders().getFirst("X-NotificationClass"),
					exchange.getRequestHeaders().getFirst("X-WindowsPhone-Target"), body.toString("UTF-8")));
		}
		exchange.getResponseHeaders().add("X-NotificationStatus", notification);
		exchange.getResponseHeaders().add("X-DeviceConnectionStatus", connection);
		exchange.getResponseHeaders().add("X-SubscriptionStatus", subscription);
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	/** Runs the stand-in and prints its base URI. */
	public static void main(String[] args) throws Exception {
		System.out.println("MPNS stand-in: " + new MpnsStandIn().uri(""));
		Thread.sleep(Long.MAX_VALUE);
	}
}
