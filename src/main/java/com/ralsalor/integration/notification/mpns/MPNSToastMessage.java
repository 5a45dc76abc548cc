/*
 * Holds an immutable toast notification built through its nested Builder and renders it as the XML
 * body that the sender posts. The builder collects text1, text2, param and alias, and the private
 * constructor copies them into final fields after super has taken the parent builder. toMessage
 * emits an element only for each non-null value, escaping every value through escapeXml. It
 * returns null when text1, text2 and param are all null, and the sender then posts an empty body;
 * toJson always returns null.
 */
package com.ralsalor.integration.notification.mpns;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * The message is a toast message.
 * 
 */
public final class MPNSToastMessage extends MPNSMessage implements Serializable {
	private static final long serialVersionUID = -1924633478491615568L;
	private static final String PARAM_TEXT1 = "text1";
	private static final String PARAM_TEXT2 = "text2";
	private static final String PARAM_PARAM = "param";	

	private final String text1;
	private final String text2;
	private final String param;
    /**
     * Written into the XML payload only; toString leaves it out.
     */
    private final String alias;

	public static final class Builder extends MPNSMessage.Builder {
		private String text1;
		private String text2;
		private String param;
		private String alias;

		
		public Builder text1(final String value) {
			this.text1 = value;
			return this;
		}

		public Builder text2(final String value) {
			this.text2 = value;
			return this;
		}
		
		public Builder param(final String value) {
			this.param = value;
			return this;
		}		

		public Builder alias(final String value) {
			this.alias = value;
			return this;
		}
		
		/**
		 * Each call returns a new message holding the builder's current values, so later setter
		 * calls do not change messages that were already built.
		 */
		public MPNSToastMessage build() {
			return new MPNSToastMessage(this);
		}
	}


	private MPNSToastMessage(final MPNSToastMessage.Builder builder) {
		super(builder);
		this.text1 = builder.text1;
		this.text2 = builder.text2;
		this.param = builder.param;
		this.alias = builder.alias;
	}

	public String text1() {
		return text1;
	}

	public String text2() {
		return text2;
	}
	
	public String param() {
		return param;
	}
	
	public String alias() {
		return alias;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ToastMessage").append("(");
		// For example, text1 "Hi" and param "p" give "ToastMessage(text1=Hi,param=p)", and all
		// three null give "ToastMessage()".
		if (this.text1 != null || this.text2 != null || this.param != null) {
			if (this.text1 != null) {
				sb.append(PARAM_TEXT1).append("=").append(text1).append(",");
			}
			if (this.text2 != null) {
				sb.append(PARAM_TEXT2).append("=").append(text2).append(",");
			}
			if (this.param != null) {
				sb.append(PARAM_PARAM).append("=").append(param).append(",");
			}
			// Every appended field ends with a comma, so the last character is always a trailing
			// comma; it is removed here.
			sb.delete(sb.length() - 1, sb.length());
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Toast messages have no JSON form.
	 * 
	 * @return null
	 */
	@Override
	public JSONObject toJson() {
		return null;
	}

	/**
	 * @return the UTF-8 encoded toast XML, or null if text1, text2 and param are all null.
	 */	
	@Override
	public byte[] toMessage() {
			// An alias alone does not count: with text1, text2 and param all null, the method
			// returns null even if alias is set.
			if (this.text1 != null || this.text2 != null || this.param != null) {				
				final StringBuilder s = new StringBuilder();
				s.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				s.append("<wp:Notification xmlns:wp=\"WPNotification\">");
				s.append("<wp:Toast>");

				if (this.text1 != null) {
					s.append("<wp:Text1>" + escapeXml(this.text1) + "</wp:Text1>");
				}
				if (this.text2 != null) {
					s.append("<wp:Text2>" + escapeXml(this.text2) + "</wp:Text2>");
				}
				if (this.param != null) {
					s.append("<wp:Param>" + escapeXml(this.param) + "</wp:Param>");
				}
				if (this.alias != null) {
					// Unlike the other elements, alias is written without the wp prefix and comes
					// last, after Param.
					s.append("<alias>" + escapeXml(this.alias) + "</alias>");
				}				
				
				s.append("</wp:Toast> </wp:Notification>");
				
				try {
					// UTF-8 is a charset every Java runtime must support, so the catch below does
					// not fire in practice.
					return s.toString().getBytes("UTF-8");
				} catch (final UnsupportedEncodingException ex) {
					throw new RuntimeException(ex);
				}
			}
			return null;
	}

	// Escapes XML special characters so values cannot alter the payload structure.
	private static String escapeXml(final String value) {
		// For example, "a<b&c" becomes "a&lt;b&amp;c". value must be non-null, and every caller
		// checks for null first.
		final StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&apos;");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

}
