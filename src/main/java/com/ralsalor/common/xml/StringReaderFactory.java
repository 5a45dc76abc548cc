package com.ralsalor.common.xml;

import java.io.Reader;
import java.io.StringReader;

/**
 * Gives readers over a text held in memory, as often as a parser needs one.
 */
public class StringReaderFactory {

	private final String content;

	public StringReaderFactory(String content) {
		this.content = content;
	}

	public Reader createReader() {
		return new StringReader(content);
	}
}
