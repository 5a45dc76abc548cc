package com.ralsalor.integration.model;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.integration.api.JSObjectConverter;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Runs one kind of adapter procedure over a connection of the adapter's connection manager.
 */
public abstract class ProcedureInvoker implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Set to add the raw XML of a response to the result, as "rawXML". */
	protected final boolean includeRawXML;

	protected ProcedureInvoker() {
		this(false);
	}

	protected ProcedureInvoker(boolean includeRawXML) {
		this.includeRawXML = includeRawXML;
	}

	/**
	 * @param parameters the procedure's arguments
	 * @param connection the connection the adapter's connection manager opened for this invocation
	 */
	public abstract InvocationResult invoke(Scriptable parameters, Object connection);

	/**
	 * Turns an XML (or well-formed HTML) response into the result's data: the root element under
	 * its name; an element with only text becomes that text, others an object of their attributes
	 * and child elements (repeated ones as an array), with their text as "CDATA". An HTML body that
	 * is not well-formed is kept whole as "text".
	 * @param payload the Reader over the body, then its content type
	 */
	protected InvocationResult processXMLData(Object[] payload) {
		String contentType = (String) payload[1];
		String body;
		try {
			body = IOUtils.toString((Reader) payload[0]);
		} catch (IOException e) {
			throw new RuntimeException("Failed to read the response: " + e, e);
		}
		InvocationResult result;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", !contentType.contains("html"));
			Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(body))).getDocumentElement();
			JSONObject json = new JSONObject();
			json.put(root.getNodeName(), toJSON(root));
			result = new InvocationResult(JSObjectConverter.jsonToScriptable(json));
		} catch (Exception e) {
			if (!contentType.contains("html")) {
				throw new RuntimeException("Failed to parse the " + contentType + " response: " + e, e);
			}
			result = new InvocationResult();
			result.putData("text", body);
		}
		if (includeRawXML) {
			result.putData("rawXML", body);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static Object toJSON(Element element) {
		JSONObject json = new JSONObject();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			json.put(attribute.getName(), attribute.getValue());
		}
		StringBuilder text = new StringBuilder();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				String name = child.getNodeName();
				Object value = toJSON((Element) child);
				Object previous = json.get(name);
				if (previous instanceof JSONArray) {
					((JSONArray) previous).add(value);
				} else if (previous != null) {
					JSONArray array = new JSONArray();
					array.add(previous);
					array.add(value);
					json.put(name, array);
				} else {
					json.put(name, value);
				}
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		String content = text.toString().trim();
		if (json.isEmpty()) {
			return content;
		}
		if (content.length() > 0) {
			json.put("CDATA", content);
		}
		return json;
	}
}
