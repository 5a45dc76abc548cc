/*
 * Stand-in (stubs/): the JSON reader that the published com.ibm.json.java API jar calls but does
 * not hold. Written from the API classes' calls: JSONObject.parse, JSONArray.parse (which wraps
 * the array in an object) and JSON.parse use it.
 */
package com.ibm.json.java.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * Reads one JSON object: strings, numbers (whole ones as Long, others as Double), booleans,
 * nulls, arrays and objects.
 */
public class Parser {

	private final PushbackReader reader;
	private boolean ordered;

	public Parser(Reader reader) {
		this.reader = new PushbackReader(reader);
	}

	public JSONObject parse() throws IOException {
		return parse(false);
	}

	/** @param ordered true to keep the objects' keys in document order */
	public JSONObject parse(boolean ordered) throws IOException {
		this.ordered = ordered;
		if (next() != '{') {
			throw new IOException("A JSON object must start with '{'");
		}
		return readObject();
	}

	/** @return the next character that is not white space, or -1 at the end */
	private int next() throws IOException {
		int c;
		do {
			c = reader.read();
		} while (c == ' ' || c == '\t' || c == '\n' || c == '\r');
		return c;
	}

	@SuppressWarnings("unchecked")
	private JSONObject readObject() throws IOException {
		JSONObject object = ordered ? new OrderedJSONObject() : new JSONObject();
		int c = next();
		if (c == '}') {
			return object;
		}
		while (true) {
			if (c != '"') {
				throw new IOException("Expected a key string, found '" + (char) c + "'");
			}
			String key = readString();
			if (next() != ':') {
				throw new IOException("Expected ':' after key " + key);
			}
			object.put(key, readValue(next()));
			c = next();
			if (c == '}') {
				return object;
			}
			if (c != ',') {
				throw new IOException("Expected ',' or '}' in an object");
			}
			c = next();
		}
	}

	@SuppressWarnings("unchecked")
	private JSONArray readArray() throws IOException {
		JSONArray array = new JSONArray();
		int c = next();
		if (c == ']') {
			return array;
		}
		while (true) {
			array.add(readValue(c));
			c = next();
			if (c == ']') {
				return array;
			}
			if (c != ',') {
				throw new IOException("Expected ',' or ']' in an array");
			}
			c = next();
		}
	}

	private Object readValue(int c) throws IOException {
		switch (c) {
			case '{': return readObject();
			case '[': return readArray();
			case '"': return readString();
			case -1: throw new IOException("Unexpected end of JSON text");
			default:
				StringBuilder word = new StringBuilder();
				while (c != -1 && "{}[],: \t\r\n\"".indexOf(c) < 0) {
					word.append((char) c);
					c = reader.read();
				}
				if (c != -1) {
					reader.unread(c);
				}
				return readWord(word.toString());
		}
	}

	private Object readWord(String word) throws IOException {
		if (word.equals("true")) return Boolean.TRUE;
		if (word.equals("false")) return Boolean.FALSE;
		if (word.equals("null")) return null;
		try {
			if (word.indexOf('.') < 0 && word.indexOf('e') < 0 && word.indexOf('E') < 0) {
				return Long.valueOf(word);
			}
			return Double.valueOf(word);
		} catch (NumberFormatException e) {
			throw new IOException("Not a JSON value: " + word);
		}
	}

	private String readString() throws IOException {
		StringBuilder sb = new StringBuilder();
		while (true) {
			int c = reader.read();
			if (c == -1) {
				throw new IOException("Unterminated string");
			}
			if (c == '"') {
				return sb.toString();
			}
			if (c == '\\') {
				c = reader.read();
				switch (c) {
					case 'n': sb.append('\n'); break;
					case 'r': sb.append('\r'); break;
					case 't': sb.append('\t'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u':
						char[] hex = new char[4];
						for (int i = 0; i < 4; i++) {
							hex[i] = (char) reader.read();
						}
						sb.append((char) Integer.parseInt(new String(hex), 16));
						break;
					default: sb.append((char) c);
				}
			} else {
				sb.append((char) c);
			}
		}
	}
}
