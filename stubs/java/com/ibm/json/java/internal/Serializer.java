/*
 * Stand-in (stubs/): the JSON writer that the published com.ibm.json.java API jar calls but does
 * not hold. Written from the API classes' calls: JSONObject/JSONArray.serialize use it.
 */
package com.ibm.json.java.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes JSON objects and arrays, with their strings, numbers, booleans and nulls, on one line.
 */
public class Serializer {

	protected final Writer writer;
	protected int depth;

	public Serializer(Writer writer) {
		this.writer = writer;
	}

	public void flush() throws IOException {
		writer.flush();
	}

	/** Before an entry of an object or an array; the verbose form starts a new, indented line. */
	protected void newEntry() throws IOException {
	}

	/** Before the closing bracket of a non-empty object or array. */
	protected void endEntries() throws IOException {
	}

	public Serializer writeObject(JSONObject object) throws IOException {
		writer.write('{');
		depth++;
		boolean first = true;
		for (Iterator<?> it = object.entrySet().iterator(); it.hasNext();) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
			if (!first) writer.write(',');
			first = false;
			newEntry();
			writeString(String.valueOf(entry.getKey()));
			writer.write(':');
			writeValue(entry.getValue());
		}
		depth--;
		if (!first) endEntries();
		writer.write('}');
		return this;
	}

	public Serializer writeArray(JSONArray array) throws IOException {
		writer.write('[');
		depth++;
		boolean first = true;
		for (Object value : array) {
			if (!first) writer.write(',');
			first = false;
			newEntry();
			writeValue(value);
		}
		depth--;
		if (!first) endEntries();
		writer.write(']');
		return this;
	}

	private void writeValue(Object value) throws IOException {
		if (value == null) {
			writer.write("null");
		} else if (value instanceof JSONObject) {
			writeObject((JSONObject) value);
		} else if (value instanceof JSONArray) {
			writeArray((JSONArray) value);
		} else if (value instanceof Boolean || value instanceof Number) {
			writer.write(value.toString());
		} else {
			writeString(value.toString());
		}
	}

	private void writeString(String value) throws IOException {
		writer.write('"');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '"': writer.write("\\\""); break;
				case '\\': writer.write("\\\\"); break;
				case '\n': writer.write("\\n"); break;
				case '\r': writer.write("\\r"); break;
				case '\t': writer.write("\\t"); break;
				case '\b': writer.write("\\b"); break;
				case '\f': writer.write("\\f"); break;
				default:
					if (c < 0x20) {
						writer.write(String.format("\\u%04x", (int) c));
					} else {
						writer.write(c);
					}
			}
		}
		writer.write('"');
	}
}
