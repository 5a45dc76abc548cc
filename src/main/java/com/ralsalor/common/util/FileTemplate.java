package com.ralsalor.common.util;

import java.util.Map;

/**
 * Fills a text's tokens.
 */
public class FileTemplate {

	/** @return the content with each token (a key) replaced by its value */
	public static String replaceTokens(Map<String, String> tokens, String content) {
		for (Map.Entry<String, String> token : tokens.entrySet()) {
			content = content.replace(token.getKey(), token.getValue());
		}
		return content;
	}
}
