/*
 * Signs and checks WS-Security SOAP messages with XML digital signatures. signSoapMessage parses
 * the message text and puts a wsse:Security header first in the SOAP header. Into that header it
 * adds a BinarySecurityToken holding the signing certificate, an RSA-SHA1 signature over the
 * element whose wsu:Id is given, and a KeyInfo pointing back at the token, then returns the
 * message as text. validateSignature reverses this path: it finds the Signature, its Reference,
 * the signed Body, the token reference and the certificate, requires that certificate to be
 * present in the SOAP key store, and then validates. Both methods take the key store from the
 * keyStoreManager bean, while the path and type setters feed the lazy loader getKeyStore.
 */
package com.ralsalor.integration.utils;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.auth.WLKeyStoreManager;
import com.ralsalor.core.util.RssBrokerUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WSSecurityService {
  
  /**
   * Bean name that getInstance uses to look up the shared instance in the broker's bean factory.
   */
  public static final String BEAN_ID = "WSSecurityService";
  
  private static final String WSSE_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
  private static final String WSSE_ALIAS = "wsse";
  private static final QName WSSE_SECURITY = new QName(WSSE_URI, "Security", WSSE_ALIAS); 
  private static final QName WSSE_BINARY_SECURITY_TOKEN = new QName(WSSE_URI, "BinarySecurityToken", WSSE_ALIAS); 
  /**
   * These two attribute names have no namespace, so the signer writes them unqualified and
   * getCertificateFromBinaryToken reads them back by local name alone.
   */
  private static final QName WSSE_ENCODING_TYPE = new QName("EncodingType");
  private static final QName WSSE_VALUE_TYPE = new QName("ValueType");
  private static final QName WSSE_SECURITY_TOKEN_REFERENCE = new QName(WSSE_URI, "SecurityTokenReference", WSSE_ALIAS);
  private static final QName WSSE_REFERENCE = new QName(WSSE_URI, "Reference", WSSE_ALIAS);
  
  private static final String WSSU_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
  private static final String WSSU_ALIAS = "wssu";
  /**
   * Id attribute placed on the certificate token, and the attribute that the validator searches
   * with getAttributeNS to resolve "#id" references.
   */
  private static final QName WSSU_ID = new QName(WSSU_URI, "Id", WSSU_ALIAS);
  
  private static final String DSIG_ALIAS = "ds";
  private static final QName DSIG_KEY_INFO = new QName(XMLSignature.XMLNS, "KeyInfo", DSIG_ALIAS);
  private static final QName DSIG_SIGNATURE = new QName(XMLSignature.XMLNS, "Signature", DSIG_ALIAS);
  private static final QName DSIG_SIGNED_INFO = new QName(XMLSignature.XMLNS, "SignedInfo", DSIG_ALIAS);
  private static final QName DSIG_REFERENCE = new QName(XMLSignature.XMLNS, "Reference", DSIG_ALIAS);
  
  /**
   * The validator compares the ValueType on both the token reference and the token with this exact
   * string, so any other value is rejected.
   */
  private static final String X509V3_TOKEN_PROFILE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";
  
  private static final String BASE64_ENCODING_TYPE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";
  
  private static final RalsalorServerLogger logger = new RalsalorServerLogger(WSSecurityService.class, RalsalorLogger.MessagesBundles.CORE);
  
  private String keystorePath;
  private String keystoreType;
  /**
   * Besides feeding getKeyStore, this password is also passed as the private-key password when
   * signing.
   */
  private char[] keystorePassword;
  private KeyStore keystore;
  /**
   * Set as soon as a load is attempted, even a failed one, so getKeyStore does not retry until a
   * setter clears it.
   */
  private boolean keyStoreLoaded;
  
  /**
   * DOM-based factory shared by signing and validation, used to build signature parts and to
   * unmarshal received signatures.
   */
  private XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM");
  private MessageFactory messageFactory;
  private TransformerFactory transformerFactory;
  private DocumentBuilderFactory documentBuilderFactory;
  
  public static WSSecurityService getInstance() {
    return (WSSecurityService)RssBrokerUtils.getBeanFactory().getBean(BEAN_ID);
  }
  
  public WSSecurityService() {
    try {
      messageFactory = MessageFactory.newInstance();
    }
    catch (SOAPException e) {
      throw new RuntimeException("WS-Security initialization failed.", e);
    }
    transformerFactory = TransformerFactory.newInstance();
    documentBuilderFactory = DocumentBuilderFactory.newInstance();
    // Namespace awareness is required because findElement and findElementByAttribute match by
    // namespace URI and local name, which a non-namespace-aware DOM does not supply.
    documentBuilderFactory.setNamespaceAware(true);       
    // SOAP messages carry no DTD; refuse one to keep external entities out
    try {
      documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    }
    catch (ParserConfigurationException e) {
      throw new RuntimeException("WS-Security initialization failed.", e);
    }
  }
  
  /**
   * Each setter clears keyStoreLoaded so that the next getKeyStore call reloads with the new
   * setting.
   */
  public synchronized void setKeystorePath(String keystorePath) {
    keyStoreLoaded = false;
    this.keystorePath = keystorePath;
  }
  
  public synchronized void setKeystoreType(String keystoreType) {
    keyStoreLoaded = false;
    this.keystoreType = keystoreType;
  }
  
  public synchronized void setKeystorePassword(String keystorePassword) {
    keyStoreLoaded = false;
    // A null argument fails here with a NullPointerException from toCharArray.
    this.keystorePassword = keystorePassword.toCharArray();
  }
  
  /**
   * Load key store on first request.
   */
  @Deprecated
  private synchronized KeyStore getKeyStore() {
    if (!keyStoreLoaded) {
      keyStoreLoaded = true;
      // The first missing setting decides the message, checked in this order: path, then type,
      // then password.
      String err = keystorePath == null || keystorePath.isEmpty() ? "Path to key store file not defined." : keystoreType == null || keystoreType.isEmpty() ? "Key store type not defined." : keystorePassword == null ? "Key store password not defined." : null;
      if (err == null) {
        try {
          keystore = KeyStore.getInstance(keystoreType);
        }
        catch (KeyStoreException e) {
          err = e.getMessage();
          logger.error(e, "getKeyStore", "logger.illeagalKeyStoreType", keystoreType);
        }
      }
      if (err == null) {
        try {
          InputStream inputStream = new FileInputStream(keystorePath);
          keystore.load(inputStream, keystorePassword);
        }
        catch (Exception e) {
          // Replaces the exception text with the formatted load-failure message that is logged as
          // a warning below.
          err = logger.getFormatter().format("logger.loadKeyStoreFailed", keystorePath);
          logger.error(e, "getKeyStore", "logger.loadKeyStoreFailed", keystorePath);
        }
      }
      // After any failure the cached store is dropped, so this call and every later one throws
      // until a setter resets the flag.
      if (err != null) {
        keystore = null;
        logger.warnNoExternalization("getKeyStore", err);
      }
    }
    if (keystore == null) {
      throw new RuntimeException("Key store not loaded.");
    }
    return keystore;
  }
  
  public String signSoapMessage(String messageXML, String signedElementId, String keystoreAlias) {
    // The key store field is replaced on every call with the SOAP key store from the manager, so
    // signing ignores the path and type settings.
    WLKeyStoreManager wlKeyStoreManager = (WLKeyStoreManager)RssBrokerUtils.getBeanFactory().getBean("keyStoreManager");
    this.keystore = wlKeyStoreManager.getKeyStore(WLKeyStoreManager.WLKeystoreType.SOAP_KEYSTORE);
    SOAPHeaderElement securityElement;
    SOAPPart soapPart;
    try {
      MimeHeaders headers = new MimeHeaders();
      // The text is encoded as UTF-8 bytes, and the empty MIME headers leave the factory to read
      // the envelope straight from the stream.
      SOAPMessage message = messageFactory.createMessage(headers, new ByteArrayInputStream(messageXML.getBytes("UTF-8")));
      soapPart = message.getSOAPPart();
      SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
      SOAPHeader header = soapEnvelope.getHeader();
      if (header == null) {
        header = soapEnvelope.addHeader();
      }
      // addHeaderElement appends at the end, so the original first child is remembered and the
      // Security element is then moved in front of it to become the first header entry.
      Node firstChild = header.getFirstChild();
      securityElement = header.addHeaderElement(WSSE_SECURITY);
      if (firstChild != null) {
        header.insertBefore(securityElement, firstChild);
      }
    }
    catch (Exception e) {
      throw new RuntimeException("Failed to parse input message.", e);
    }
    // The presence check runs after the header has been added; a missing id aborts before any
    // token or signature is built.
    if (soapPart.getElementById(signedElementId) == null) {
      throw new RuntimeException("The message doesn't contain the element with wsu:Id=\"" + signedElementId + "\""); 
    }
    String certificateId;
    try {
      SOAPElement binarySecurityTokenElement = securityElement.addChildElement(WSSE_BINARY_SECURITY_TOKEN);
      binarySecurityTokenElement.addAttribute(WSSE_ENCODING_TYPE, BASE64_ENCODING_TYPE);
      binarySecurityTokenElement.addAttribute(WSSE_VALUE_TYPE, X509V3_TOKEN_PROFILE);
      X509Certificate certificate = (X509Certificate)keystore.getCertificate(keystoreAlias);
      if (certificate == null) {
        throw new RuntimeException("Alias " + keystoreAlias + " not found in the key store.");
      }
      // The token id is the certificate serial number in upper-case hex, for example serial 255
      // gives "CertId-FF", which KeyInfo later references as "#CertId-FF".
      certificateId = "CertId-" + certificate.getSerialNumber().toString(16).toUpperCase();
      binarySecurityTokenElement.addAttribute(WSSU_ID, certificateId);
      binarySecurityTokenElement.addTextNode(org.apache.commons.codec.binary.Base64.encodeBase64String(certificate.getEncoded()));
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException("Failed to build binary token for the certificate.", e);
    }
    try {
      // SignedInfo holds one Reference to "#" plus the element id, with a SHA-1 digest and an
      // exclusive-canonicalization transform, and it is signed with RSA-SHA1, so the alias must
      // name an RSA private key.
      DigestMethod digestMethod = signatureFactory.newDigestMethod(DigestMethod.SHA1, null);
      TransformParameterSpec transformParamSpec = null;
      Transform transform = signatureFactory.newTransform(CanonicalizationMethod.EXCLUSIVE, transformParamSpec);
      List<Transform> transformList = Collections.singletonList(transform);
      ArrayList<Reference> refList = new ArrayList<Reference>();
      refList.add(signatureFactory.newReference("#" + signedElementId, digestMethod, transformList, null, null));
      C14NMethodParameterSpec c14NMethodParamSpec = null;
      CanonicalizationMethod cm = signatureFactory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, c14NMethodParamSpec);
      SignatureMethod sm = signatureFactory.newSignatureMethod(SignatureMethod.RSA_SHA1, null);
      SignedInfo signedInfo = signatureFactory.newSignedInfo(cm, sm, refList);
      Key key = keystore.getKey(keystoreAlias, keystorePassword);
      if (key == null) {
        throw new RuntimeException("Alias " + keystoreAlias + " not found in the key store.");
      }
      // The sign context appends the Signature as the last child of the Security header, after the
      // token; the KeyInfo step below relies on that position.
      DOMSignContext signContext = new DOMSignContext(key, securityElement);
      // Makes the generated signature elements use the "ds" prefix.
      signContext.putNamespacePrefix(XMLSignature.XMLNS, DSIG_ALIAS);
      XMLSignature signature = signatureFactory.newXMLSignature(signedInfo, null);
      signature.sign(signContext);
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException("Failed to create digital signature.", e);
    }
    try {
      // The Signature written by sign() is the last child of the Security element at this point.
      SOAPElement signatureElement = (SOAPElement)securityElement.getLastChild();
      // KeyInfo is added after signing; SignedInfo has no reference to it, so adding it does not
      // change the digest or the signature value. The validator later finds it by namespace and
      // local name.
      SOAPElement keyInfoElement = signatureElement.addChildElement(DSIG_KEY_INFO);
      SOAPElement securityTokenReferenceElement = keyInfoElement.addChildElement(WSSE_SECURITY_TOKEN_REFERENCE);
      SOAPElement referenceElement = securityTokenReferenceElement.addChildElement(WSSE_REFERENCE);
      referenceElement.setAttribute("URI", "#" + certificateId);
      referenceElement.setAttribute("ValueType", X509V3_TOKEN_PROFILE);
    }
    catch (SOAPException e) {
      throw new RuntimeException("Failed to create key info element", e);
    }
    try {
      // Serializes the whole SOAP part, headers included, without an XML declaration.
      return toXMLString(soapPart);      
    }
    catch (Exception e) {
      throw new RuntimeException("Failed to format security element", e);
    }
  }
  
  /**
   * Validates the signature of the message. Throws a runtime exception if the signature 
   * is missing or cannot be validated. 
   */
  public void validateSignature(String messageXml) {
    //Obtain the document
    Document doc;
    try {
      InputSource in = new InputSource(new StringReader(messageXml));
      // Parsed with the namespace-aware factory, which rejects any DOCTYPE.
      doc = documentBuilderFactory.newDocumentBuilder().parse(in);
    }
    catch (Exception e) {
      throw new RuntimeException("Failed to parse the message", e);
    }
    //Find the signature element
    Element signatureElement = findElement(doc.getDocumentElement(), DSIG_SIGNATURE);
    if (signatureElement == null) {
      throw new RuntimeException("Cannot find Signature element");
    }
    //Find the reference to the signed element
    Element signedReference = null;
    {
      Element signedInfo = findElement(signatureElement, DSIG_SIGNED_INFO);
      // Only the first Reference inside SignedInfo is resolved and checked against the Body.
      signedReference = signedInfo == null ? null : findElement(signedInfo, DSIG_REFERENCE);
      if (signedReference == null) {
        throw new RuntimeException("Signed reference element not found");
      }
    }
    //Find the signed element
    Element signedPart;
    {
      String signedId = getReferenceId(signedReference);
      // The Id is resolved by a depth-first search from the root element, and the first element
      // whose wssu:Id matches wins.
      signedPart = findElementByAttribute(doc.getDocumentElement(), WSSU_ID, signedId);
      if (signedPart == null) {
        throw new RuntimeException("Signed element with wssu:Id='" + signedId + "' not found.");
      }
      // the signature must cover the message's body, not only some other element of it
      Element envelope = doc.getDocumentElement();
      // For example, a Body in the SOAP 1.1 envelope namespace that sits directly under the
      // Envelope passes; a signed header block fails. String.valueOf turns a missing envelope
      // namespace into "null" instead of throwing.
      if (signedPart.getParentNode() != envelope || !"Body".equals(signedPart.getLocalName())
          || !String.valueOf(envelope.getNamespaceURI()).equals(signedPart.getNamespaceURI())) {
        throw new RuntimeException("The signed element with wssu:Id='" + signedId + "' is not the message body.");
      }
    }
    //Find reference to the security token
    Element reference = null;
    {
      // This QName has no prefix, which does not matter because matching uses only the namespace
      // URI and local name.
      Element keyInfo = findElement(signatureElement, new QName(XMLSignature.XMLNS, "KeyInfo"));
      Element tokenReference = keyInfo == null ? null : findElement(keyInfo, WSSE_SECURITY_TOKEN_REFERENCE);
      reference = tokenReference == null ? null : findElement(tokenReference, WSSE_REFERENCE);
      if (reference == null) {
        throw new RuntimeException("Security token reference not found");
      }
      //Check the value type
      String valueType = reference.getAttribute("ValueType");
      if (!X509V3_TOKEN_PROFILE.equals(valueType)) {
        throw new RuntimeException("Unsupported reference value type: " + valueType);
      }
    }
    //Find the token
    Element certToken;
    {
      // The KeyInfo reference URI, for example "#CertId-FF", is stripped to the token's wssu:Id.
      String certTokenId = getReferenceId(reference);
      certToken = findElementByAttribute(doc.getDocumentElement(), WSSU_ID, certTokenId);
      if (certToken == null) {
        throw new RuntimeException("Security token with Id='" + certTokenId + "' not found");
      }
    }
    X509Certificate certificate = getCertificateFromBinaryToken(certToken);
    // the certificate that the message carries must be one of the SOAP key store's
    WLKeyStoreManager wlKeyStoreManager = (WLKeyStoreManager)RssBrokerUtils.getBeanFactory().getBean("keyStoreManager");
    KeyStore trustedKeyStore = wlKeyStoreManager.getKeyStore(WLKeyStoreManager.WLKeystoreType.SOAP_KEYSTORE);
    try {
      // getCertificateAlias returns null when no entry in the store matches this certificate, and
      // a missing store counts the same as an unmatched certificate.
      if (trustedKeyStore == null || trustedKeyStore.getCertificateAlias(certificate) == null) {
        throw new RuntimeException("The signing certificate is not trusted");
      }
    }
    catch (KeyStoreException e) {
      throw new RuntimeException("Failed to look up the signing certificate in the key store", e);
    }
    // Verification uses the public key of the certificate carried in the message, now known to be
    // in the store, and the context is rooted at the Signature element.
    DOMValidateContext valContext = new DOMValidateContext(certificate.getPublicKey(), signatureElement);
    // A parsed DOM has no schema, so wssu:Id is not an ID attribute; registering it here lets the
    // "#id" reference URI resolve to the Body.
    valContext.setIdAttributeNS(signedPart, WSSU_ID.getNamespaceURI(), WSSU_ID.getLocalPart());
    XMLSignature signature;
    try {
      signature = signatureFactory.unmarshalXMLSignature(valContext);
    }
    catch (MarshalException e) {
      throw new RuntimeException("Failed to unmarshal digital signature", e);
    }
    try {
      // validate checks both the signature value over SignedInfo and the digest of each Reference,
      // and a false result is turned into an exception.
      boolean isValid = signature.validate(valContext);
      if (!isValid) {
        throw new RuntimeException("Digital signature is invalid");
      }
    }
    catch (XMLSignatureException e) {
      throw new RuntimeException("Failed to validate digital signature", e);
    }
  }
  
  /**
   * Accepts only same-document references, for example "#Body-1" gives "Body-1". getAttribute
   * returns an empty string for a missing attribute, which takes the first error branch.
   */
  private String getReferenceId(Element referenceElement) {
    String uri = referenceElement.getAttribute("URI");
    if (uri == null || uri.isEmpty()) {
      throw new RuntimeException("Element " + referenceElement.getNodeName() + " has no 'URI' attribute.");
    }
    if (uri.startsWith("#")) {
      return uri.substring(1);
    }
    throw new RuntimeException("Element " + referenceElement.getNodeName() + " URI attribute value should start with '#', the actual value is:" + uri);
  }
  
  /**
   * Checks that the token's unqualified EncodingType and ValueType match the Base64 and X509v3
   * URIs the signer writes, then decodes the certificate.
   */
  private X509Certificate getCertificateFromBinaryToken(Element binaryToken) {
    // Check the encoding type
    String encodingType = binaryToken.getAttribute(WSSE_ENCODING_TYPE.getLocalPart());
    if (!BASE64_ENCODING_TYPE.equals(encodingType)) {
      throw new RuntimeException("Unsupported encoding type: " + encodingType);      
    }
    // Check the value type
    String valueType = binaryToken.getAttribute(WSSE_VALUE_TYPE.getLocalPart());
    if (!X509V3_TOKEN_PROFILE.equals(valueType)) {
      throw new RuntimeException("Unsupported value type: " + valueType);
    }
    // Get the binary file as a byte array
    String encoded = binaryToken.getTextContent().trim();
    byte[] bytes = org.apache.commons.codec.binary.Base64.decodeBase64(encoded);
    // Decode the certificate
    try {
      // Any decoding failure, including bytes that are not a certificate, is wrapped in a single
      // runtime error.
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      return (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(bytes));
    }
    catch (Exception e) {
      throw new RuntimeException("Failed to read the certificate from the binary token", e);
    }
  }
  
  /**
   * Pre-order depth-first search that checks the root itself before its children and returns the
   * first match, or null when no element carries the value.
   */
  private Element findElementByAttribute(Element root, QName attributeName, String value) { 
    String s = root.getAttributeNS(attributeName.getNamespaceURI(), attributeName.getLocalPart());
    if (value.equals(s)) {
      return root;
    }
    Element res = null;
    NodeList childNodes = root.getChildNodes();
    for (int i = 0; i < childNodes.getLength(); i++) {
      Node node = childNodes.item(i);
      if (node instanceof Element) {
        res = findElementByAttribute((Element)node, attributeName, value);
        if (res != null) {
          return res;
        }
      }
    }
    return res;
  }
  
  /**
   * getElementsByTagNameNS searches only descendants in document order and never the root itself,
   * so the first hit is returned, or null when none exists.
   */
  private Element findElement(Element root, QName name) {
    NodeList nodeList = root.getElementsByTagNameNS(name.getNamespaceURI(), name.getLocalPart());
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node node = nodeList.item(i);
      if (node instanceof Element) {
        return (Element)node;
      }
    }
    return null;
  }
  
  private String toXMLString(javax.xml.soap.Node node) throws TransformerException {
    // A new Transformer is made on each call because Transformer instances are not thread-safe,
    // while the factory is shared across calls.
    Transformer transformer = transformerFactory.newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    Source source = new DOMSource(node);
    StringWriter stringWriter = new StringWriter();
    Result output = new StreamResult(stringWriter);
    transformer.transform(source, output);
    return stringWriter.toString();
  }
  


}
