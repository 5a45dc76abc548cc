/*
 * Tests the server's WS-Security signing and validation through the WSSecurityService singleton,
 * once the shared test server runs. One SOAP envelope is signed by element id and signer alias,
 * then validated. An untouched signature must pass. Each broken case must fail with a
 * RuntimeException whose message holds a fixed fragment: a changed body, no signature, a signature
 * over a header element, or a certificate outside the keystore. Signing must also fail for an
 * unknown id or alias.
 */
package com.ralsalor.integration.utils;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralsalor.server.TestServer;

import java.io.FileInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class WSSecurityServiceTest {

	/**
	 * The wsu namespace both declares the prefix in MESSAGE and marks the Body's wsu:Id as a DOM
	 * ID, so a reference to "#body-1" can be resolved.
	 */
	private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

	/**
	 * Two ids: body-1 on the body and stamp-1 on a header element, so a test can sign something
	 * that is not the body.
	 */
	private static final String MESSAGE =
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:wsu=\"" + WSU + "\">"
			+ "<soapenv:Header><stamp wsu:Id=\"stamp-1\">1</stamp></soapenv:Header><soapenv:Body wsu:Id=\"body-1\"><order><amount>10</amount></order></soapenv:Body>"
			+ "</soapenv:Envelope>";

	private static WSSecurityService service;

	@BeforeClass
	public static void startServer() throws Exception {
		// TestServer.start starts the server only once per JVM, so this reuses a server another
		// test class may already have started.
		TestServer.start();
		service = WSSecurityService.getInstance();
	}

	/**
	 * fail() throws an AssertionError, which is not a RuntimeException, so the catch below cannot
	 * swallow it. An exception with a null message makes contains throw a NullPointerException out
	 * of the catch, which also fails the test.
	 */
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
		// The signer's certificate is embedded as a BinarySecurityToken; signedByAnotherKey swaps
		// its content.
		assertTrue(signed.contains("BinarySecurityToken"));
		service.validateSignature(signed);
	}

	@Test
	public void validationRejectsChangedOrUnsignedMessages() {
		// The body is changed after signing, so its digest no longer matches the signed reference.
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
		// This signature over stamp-1 is valid in itself, so only the check that the reference
		// points at the body can reject it.
		final String headerSigned = service.signSoapMessage(MESSAGE, "stamp-1", "signer");
		assertFails(new Runnable() {
			public void run() {
				service.validateSignature(headerSigned);
			}
		}, "is not the message body");
	}

	/** The message signed as the service signs it, but with the key and certificate of the SSL keystore. */
	private static String signedByAnotherKey() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("src/test/resources/ssl-keystore.p12"), "secret".toCharArray());
		DocumentBuilderFactory documents = DocumentBuilderFactory.newInstance();
		documents.setNamespaceAware(true);
		Document doc = documents.newDocumentBuilder().parse(new InputSource(new StringReader(service.signSoapMessage(MESSAGE, "body-1", "signer"))));
		// The "*" wildcard finds the token whatever namespace the service writes it in.
		doc.getElementsByTagNameNS("*", "BinarySecurityToken").item(0).setTextContent(Base64.encodeBase64String(keyStore.getCertificate("backend").getEncoded()));
		Node signature = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		Node keyInfo = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "KeyInfo").item(0);
		Node security = signature.getParentNode();
		// The old Signature is removed, but its KeyInfo node is kept to be attached to the new
		// one.
		security.removeChild(signature);
		((Element) doc.getElementsByTagNameNS("*", "Body").item(0)).setIdAttributeNS(WSU, "Id", true);
		// The Body's wsu:Id was registered as an ID just above, because a parser without a schema
		// treats it as a plain attribute and "#body-1" would not resolve.
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		Reference reference = factory.newReference("#body-1", factory.newDigestMethod(DigestMethod.SHA1, null),
				Collections.singletonList(factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
		SignedInfo signedInfo = factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(reference));
		// A DOMSignContext with no next sibling appends the new Signature as the last child of the
		// security header, and with null KeyInfo it carries none.
		factory.newXMLSignature(signedInfo, null).sign(new DOMSignContext(keyStore.getKey("backend", "secret".toCharArray()), security));
		// The old KeyInfo is moved under the new Signature, so the certificate is found as before.
		// The signature verifies against the swapped certificate, and only the trust check can
		// fail.
		security.getLastChild().appendChild(keyInfo);
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}

	@Test
	public void validationRejectsASignerOutsideTheKeyStore() throws Exception {
		final String foreign = signedByAnotherKey();
		assertFails(new Runnable() {
			public void run() {
				service.validateSignature(foreign);
			}
		}, "The signing certificate is not trusted");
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
