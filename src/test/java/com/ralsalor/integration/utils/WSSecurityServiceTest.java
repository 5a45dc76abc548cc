package com.ralsalor.integration.utils;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralsalor.server.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

public class WSSecurityServiceTest {

	private static final String MESSAGE =
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
			+ "<soapenv:Header/><soapenv:Body wsu:Id=\"body-1\"><order><amount>10</amount></order></soapenv:Body>"
			+ "</soapenv:Envelope>";

	private static WSSecurityService service;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
		service = WSSecurityService.getInstance();
	}

	private static void assertFails(Runnable call, String expected) {
		try {
			call.run();
			fail("expected: " + expected);
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
	}

	@Test
	public void signedMessageValidates() {
		String signed = service.signSoapMessage(MESSAGE, "body-1", "signer");
		assertTrue(signed.contains("BinarySecurityToken"));
		service.validateSignature(signed);
	}

	@Test
	public void validationRejectsChangedOrUnsignedMessages() {
		final String changed = service.signSoapMessage(MESSAGE, "body-1", "signer").replace("<amount>10</amount>", "<amount>99</amount>");
		assertFails(new Runnable() {
			public void run() {
				service.validateSignature(changed);
			}
		}, "Digital signature is invalid");
		assertFails(new Runnable() {
			public void run() {
				service.validateSignature(MESSAGE);
			}
		}, "Cannot find Signature element");
	}

	@Test
	public void signingRejectsUnknownIdOrAlias() {
		assertFails(new Runnable() {
			public void run() {
				service.signSoapMessage(MESSAGE, "no-such-id", "signer");
			}
		}, "doesn't contain the element");
		assertFails(new Runnable() {
			public void run() {
				service.signSoapMessage(MESSAGE, "body-1", "nobody");
			}
		}, "Alias nobody not found");
	}
}
