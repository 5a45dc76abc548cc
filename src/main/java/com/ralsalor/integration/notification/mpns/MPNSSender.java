/*
 * Sends one push notification as an HTTP POST to the message's own URI and turns the reply into a
 * retry verdict. sendAndVerify picks notification headers from the concrete message class and
 * sends the bytes from toMessage as the body. It then reads the status code and the
 * X-NotificationStatus header to return 0 when the send is worth retrying, or -1 otherwise. A 404
 * is reported to the mediator given at construction, which is the only state the sender holds. The
 * HttpClient is supplied on each call, and the response entity is drained in a finally block
 * whenever a response arrived.
 */
package com.ralsalor.integration.notification.mpns;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class MPNSSender {
	private final static RalsalorServerLogger logger = new RalsalorServerLogger(MPNSSender.class, RalsalorLogger.MessagesBundles.CORE);

	/**
	 * Used only in the 404 branch of sendAndVerify, to report the URI whose channel expired.
	 */
	private final MPNSMediator mediator;

	public MPNSSender(final MPNSMediator mediator) {
		this.mediator = mediator;
	}

	@SuppressWarnings("unused")
	public void destroy() {
	}

	@SuppressWarnings("unused")
	public boolean isClear(final MPNSMessage message) {
		// Every message counts as clear, whatever its content.
		return true;
	}

	public int sendAndVerify(final HttpClient client, final MPNSMessage message) {
		final HttpPost request = new HttpPost(message.uri());
		final byte[] mpnsMessage = message.toMessage();

		request.setHeader("Content-Type", "text/xml");
		// The class checks set both headers: tile is class 1 with target token, raw is class 3
		// with no target header, and toast is class 2 with target toast. Any other subclass throws
		// here, before a request is built or sent.
		if (message instanceof MPNSTileMessage) {
			request.setHeader("X-WindowsPhone-Target", "token");
			request.setHeader("X-NotificationClass", "1");
		} else if (message instanceof MPNSRawMessage) {
			request.setHeader("X-NotificationClass", "3");
		} else if (message instanceof MPNSToastMessage) {
			request.setHeader("X-WindowsPhone-Target", "toast");
			request.setHeader("X-NotificationClass", "2");
		} else {
			throw new RuntimeException("Unsupported MPNS message type");
		}

		// a raw message without its optional payload sends an empty body
		final HttpEntity requestBody = new ByteArrayEntity(mpnsMessage == null ? new byte[0] : mpnsMessage);
		request.setEntity(requestBody);

		HttpResponse response = null;
		try {
			// ClientProtocolException and IOException from execute are caught below and end in -1,
			// so a transport failure is never reported as retryable.
			response = client.execute(request);
			final StatusLine line = response.getStatusLine();
			final int status = line.getStatusCode();
			// Only the first value of each status header is used, null when it is missing. The values
			// are read before the status switch so the debug log can show them.
			final String notificationStatus = firstHeaderValue(response, "X-NotificationStatus");
			final String deviceConnectionStatus = firstHeaderValue(response, "X-DeviceConnectionStatus");
			final String subscriptionStatus = firstHeaderValue(response, "X-SubscriptionStatus");

			if (logger.isDebugEnabled()) {
				logger.debug("sendAndVerify", "uri: '" + message.uri() + "'," +
						"status: '" + line.toString() + "'," +
						" notificationStatus: '" + notificationStatus + "'," +
						" deviceConnectionStatus: '" + deviceConnectionStatus + "'," +
						" subscriptionStatus: " + subscriptionStatus);
			}

			// Return values: 0 means retryable, -1 means not retryable.
			switch (status) {
			case HttpStatus.SC_OK: {
				// Only QueueFull under 200, and a 503, return 0; Received, Suppressed and any
				// other value all end the send as not retryable.
				if ("Received".equals(notificationStatus)) { // Accepted by MPNS
					return -1;
				} else if ("QueueFull".equals(notificationStatus)) { // Enqueued, retryable
					return 0;
				} else if ("Suppressed".equals(notificationStatus)) {
					return -1;
				} else {
					// Unrecognized X-NotificationStatus value
					logger.error("sendAndVerify", "logger.errorSendingMPNSPushUnrecognizedResponse");
					return -1;
				}
			}

			case HttpStatus.SC_SERVICE_UNAVAILABLE: {
				return 0; // retryable
			}

			case HttpStatus.SC_BAD_REQUEST: { // 400
				logger.error("sendAndVerify", "logger.errorSendingMPNSPush", line.getReasonPhrase());
				return -1;
			}

			case HttpStatus.SC_UNAUTHORIZED: { // Authentication failed
				logger.error("sendAndVerify", "logger.errorSendingMPNSPush", line.getReasonPhrase());
				return -1;
			}

			case HttpStatus.SC_NOT_ACCEPTABLE: {
				logger.warn("sendAndVerify", "logger.errorSendingMPNSPushLimit");
				return -1;
			}

			case HttpStatus.SC_NOT_FOUND: { // 404 -- The channel has expired
				// The URI is passed so the mediator can act on that one endpoint; the send itself
				// is still final.
				mediator.expiredSubscription(message.uri());
				return -1;
			}
			
			case HttpStatus.SC_METHOD_NOT_ALLOWED: { // 405
				logger.error("sendAndVerify", "logger.errorSendingMPNSPush", line.getReasonPhrase());
				return -1;
			}
			
			case HttpStatus.SC_PRECONDITION_FAILED: { // 412
				if (logger.isDebugEnabled()) {
					logger.debug("sendAndVerify", "Device is in inactive state, push message rejected for push endpoint " + message.uri());
				}
				return -1;
			}

			default: {
				// Unhandled HTTP response code
				logger.error("sendAndVerify", "logger.errorSendingMPNSPushUnrecognizedResponse");
				return -1;
			}
			} // end of switch
		} catch (final ClientProtocolException protocolException) {
			logger.error(protocolException, "sendAndVerify", "logger.errorSendingMPNSPush", protocolException.getLocalizedMessage());
		} catch (final IOException ioException) {
			logger.error(ioException, "sendAndVerify", "logger.errorSendingMPNSPush", ioException.getLocalizedMessage());
		} finally {
			// The returns inside the switch still run this block; response stays null when execute
			// threw, so there is then no entity to drain.
			if (response != null) {
				final HttpEntity httpEntity = response.getEntity();
				try {
					// Reads out whatever body remains; a failure here is only logged and leaves
					// the method's result unchanged.
					httpEntity.consumeContent();
				} catch (final IOException e) {
					logger.error(e, "sendAndVerify", "logger.errorSendingMPNSPush", e.getLocalizedMessage());
				}
			}
		}
		// Reached only after one of the caught exceptions, since every branch of the switch
		// returns.
		return -1;
	}

	/**
	 * Returns the value of the first header with that name, or null when the response has none.
	 */
	private static String firstHeaderValue(HttpResponse response, String name) {
		final Header header = response.getFirstHeader(name);
		return header == null ? null : header.getValue();
	}
}
