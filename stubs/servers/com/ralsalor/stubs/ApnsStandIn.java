/*
 * Stand-in (stubs/): a replacement for Apple's push gateway and feedback service, which cannot be
 * reached from here. The server reaches it as its APNS SOCKS proxy (settings push.apns.proxy.*):
 * a connection tunnelled to port 2196 is the feedback service, any other the gateway; both speak
 * TLS with the certificate of the given keystore (the client must trust it). It records the
 * notifications it receives and answers feedback with the tokens it was told are inactive.
 */
package com.ralsalor.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class ApnsStandIn {

	public static final int FEEDBACK_PORT = 2196;

	/** A notification the gateway received: the device token (upper-case hex) and the payload. */
	public static class Received {
		public final String token;
		public final String payload;

		Received(String token, String payload) {
			this.token = token;
			this.payload = payload;
		}
	}

	private final SSLContext ssl;
	private final ServerSocket server;
	private final List<Received> received = new CopyOnWriteArrayList<Received>();
	private final Set<String> inactiveTokens = new CopyOnWriteArraySet<String>();

	public ApnsStandIn(String keystorePath, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(keystorePath);
		keyStore.load(in, password.toCharArray());
		in.close();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password.toCharArray());
		ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread("apns-stand-in") {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						new Thread("apns-stand-in-connection") {
							@Override
							public void run() {
								serve(socket);
							}
						}.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public List<Received> getReceived() {
		return received;
	}

	/** The feedback service will report the token (hex) as inactive. */
	public void addInactiveToken(String token) {
		inactiveTokens.add(token.toUpperCase());
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// SOCKS5: greeting, then the connect request; no authentication
			in.readByte();
			in.skipBytes(in.readUnsignedByte());
			out.write(new byte[] { 5, 0 });
			in.readByte();
			in.readByte();
			in.readByte();
			int addressType = in.readUnsignedByte();
			in.skipBytes(addressType == 1 ? 4 : addressType == 4 ? 16 : in.readUnsignedByte());
			int port = in.readUnsignedShort();
			out.write(new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, 0, 0 });
			out.flush();
			SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
			tls.setUseClientMode(false);
			if (port == FEEDBACK_PORT) {
				sendFeedback(new DataOutputStream(tls.getOutputStream()));
			} else {
				readNotifications(new DataInputStream(tls.getInputStream()));
			}
			tls.close();
		} catch (IOException e) {
			// the client went away
		}
	}

	/** Each inactive token: the time, the token's length and the token. */
	private void sendFeedback(DataOutputStream out) throws IOException {
		for (String token : inactiveTokens) {
			out.writeInt((int) (System.currentTimeMillis() / 1000));
			out.writeShort(token.length() / 2);
			for (int i = 0; i < token.length(); i += 2) {
				out.write(Integer.parseInt(token.substring(i, i + 2), 16));
			}
		}
		out.flush();
	}

	/** The simple (command 0) and enhanced (command 1, with id and expiry) notification formats. */
	private void readNotifications(DataInputStream in) throws IOException {
		while (true) {
			int command;
			try {
				command = in.readUnsignedByte();
			} catch (EOFException e) {
				return;
			}
			if (command == 1) {
				in.readInt();
				in.readInt();
			} else if (command != 0) {
				return;
			}
			byte[] token = new byte[in.readUnsignedShort()];
			in.readFully(token);
			byte[] payload = new byte[in.readUnsignedShort()];
			in.readFully(payload);
			StringBuilder hex = new StringBuilder();
			for (byte b : token) {
				hex.append(String.format("%02X", b & 0xff));
			}
			received.add(new Received(hex.toString(), new String(payload, "UTF-8")));
		}
	}

	/** Runs the stand-in: arguments keystore path and password; prints the SOCKS port. */
	public static void main(String[] args) throws Exception {
		ApnsStandIn standIn = new ApnsStandIn(args[0], args[1]);
		System.out.println("APNS stand-in on 127.0.0.1:" + standIn.getPort());
		Thread.sleep(Long.MAX_VALUE);
	}
}
