/*
 * Runs one HTTP request described by a JavaScript parameter object and turns the response into an
 * InvocationResult. invoke takes element 0 of the parameters array and warns about unknown keys.
 * It then builds the request from path, method, query parameters, headers and body, adds cookies
 * to the client context, and executes the request, optionally under a connect-as identity. The
 * body is decoded with a charset taken from the parameters or the headers, then parsed as JSON,
 * plain text or XML according to its content type. Status, headers and timings are added to every
 * result.
 */
package com.ralsalor.adapters.http;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.Util;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.util.HttpUtil;
import com.ralsalor.integration.model.ProcedureInvoker;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.integration.api.JSObjectConverter;
import com.ralsalor.server.util.JSONUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.mozilla.javascript.Scriptable;

public class HTTP extends ProcedureInvoker {
	private final static RalsalorServerLogger logger = new RalsalorServerLogger(ProcedureInvoker.class, RalsalorLogger.MessagesBundles.CORE);
	
	private final static String LOGGER_CLOSE_HTTP_RESPONSE_FAILED = "logger.closeHTTPResponseFailed";

	public HTTP() {}
	
	public HTTP(boolean includeRawXML) {
		super(includeRawXML);
	}

	public static final String GET_METHOD = "GET";
	public static final String PUT_METHOD = "PUT";
	public static final String DEL_METHOD = "DELETE";
	public static final String HEAD_METHOD = "HEAD";
	public static final String POST_METHOD = "POST";
	public static final String METHOD = "method";
	/**
	 * Key of an object whose own properties become URL query parameters; each value is read as a
	 * String.
	 */
	public static final String QUERY_PARAMETERS = "parameters";

	public static final String PATH = "path";
	public static final String HEADERS = "headers";
	public static final String BODY = "body";
	public static final String BODY_CONTENT_TYPE = "contentType";

	public static final String BODY_CONTENT = "content";
	public static final String COOKIES = "cookies";

	public static final String RETURNED_CONTENT_TYPE = "returnedContentType";
	public static final String RETURNED_CONTENT_ENCODING = "returnedContentEncoding";
	
	/**
	 * Key of an optional object; when it is present, the request goes through executeAs with a
	 * UserIdentity named connect-as built from it.
	 */
	public static final String CONNECT_AS_IDENTITY = "identity";

	/**
	 * Top-level keys that validateParameters accepts without a warning; any other string key is
	 * only logged, so the call still proceeds. The body's contentType and content keys are nested
	 * inside body and are not checked against this list.
	 */
	protected final static List<String> ALLOWED_PARAMETERS = Arrays.asList(
		"transformation", 
		METHOD, 
		QUERY_PARAMETERS, 
		PATH, 
		HEADERS, 
		BODY,
		COOKIES,
		RETURNED_CONTENT_TYPE,
		RETURNED_CONTENT_ENCODING,
		CONNECT_AS_IDENTITY
	);
	
	/**
	 * Expects parameters to be array-like with the argument object at index 0, and connection to
	 * be an HttpClientContext, or the casts throw ClassCastException. The request is built before
	 * cookies are added, so a missing path fails in createHttpRequest.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public InvocationResult invoke(Scriptable parameters, Object connection) {
		Scriptable param = (Scriptable) parameters.get(0, parameters);
		validateParameters(param);
		HttpClientContext context = (HttpClientContext)connection;
		HttpRequest request = createHttpRequest(param);
		addCookies(param, context);
		return execRequest(param, context, request);
	}
	
	/**
	 * responseTime covers only execute or executeAs; totalTime also includes reading and parsing
	 * the body and collecting the headers. An IOException from execution is rethrown as a
	 * RuntimeException that names the request line.
	 */
	protected InvocationResult execRequest(Scriptable param, HttpClientContext context, HttpRequest request) {
		HttpResponse response;
		long requestStartTime;
		long requestEndTime;
		try {
			UserIdentity connectAsIdentity = getConnectAsIdentity(param);
			requestStartTime = System.currentTimeMillis();
			response = (connectAsIdentity == null) ? context.execute(request) : context.executeAs(request, connectAsIdentity);
			requestEndTime = System.currentTimeMillis();
		} catch (IOException e) {
			throw new RuntimeException("Failed to execute HTTP request " + request.getRequestLine() + ": " + e, e);
		}
		HttpEntity responseEntity = response.getEntity();
		InvocationResult result;
		if (responseEntity != null) {
			
			// returnedContentType overrides the response; from the header only the media type of
			// the first element is used, e.g. text/xml; charset=UTF-8 gives text/xml.
			String contentType = (String)getValue(param, RETURNED_CONTENT_TYPE, false);
			if (contentType == null) {
				contentType = getContentType(responseEntity);
			}
			
			if (contentType == null) {
				// set type to "text/html" if response didn't provide one, or it was not set using "returnedContentType" property
				// so that we can do our best to parse the result
				contentType = "text/html";
			}
			
			// The encoding is taken in this order: the returnedContentEncoding parameter, then the
			// Content-Encoding header when it names a charset, then the Content-Type charset, then
			// UTF-8.
			String contentEncoding = (String)getValue(param, RETURNED_CONTENT_ENCODING, false);
			if (contentEncoding == null) {
				contentEncoding = getContentEncoding(responseEntity);
			}
			
			if (contentEncoding == null) {
				contentEncoding = "UTF-8";
			}
			
			// The finally block closes the stream even when parsing throws; a failure to close is
			// only logged, so it neither replaces the result nor masks the parse error.
			InputStream in = null;
			try {
				// read the HTTP response
				in = responseEntity.getContent();
				result = parseResponseContent(in, contentType, contentEncoding);
			} catch (IOException e) {
				throw new RuntimeException("Failed to read the HTTP response: " + e, e);
			} finally {
				// close the HTTP response InputStream
				try {
					if (in != null) in.close();
				} catch (IOException e) {
					logger.error(e, "execRequest", LOGGER_CLOSE_HTTP_RESPONSE_FAILED);
				}
			}
		} else {
			// A response with no entity gives an empty result that still receives the status,
			// headers and timings below.
			result = new InvocationResult();
		}
		result.putData("statusCode", response.getStatusLine().getStatusCode());
		result.putData("statusReason", response.getStatusLine().getReasonPhrase());
		Header[] headers = response.getAllHeaders();
		JSONObject jsonHeaders = new JSONObject();
		for (Header h : headers) {
			String headerName = h.getName();
			String headerValue = h.getValue(); 
		  	// Repeated names are merged: the first value is stored as a String, a second turns it
		  	// into a JSONArray of both, and later ones are appended, e.g. two Set-Cookie headers a
		  	// and b give ["a","b"]. Keys are compared by exact case, so Set-Cookie and set-cookie
		  	// stay separate.
		  	if (jsonHeaders.containsKey(headerName)) {
		  		// check for multiple values of the same key and implement appropriate logic
		  		// if multiple values for the same key exist, then put the values in a jsonArray
		  		// and insert it back in the response under the same key
		  		if (jsonHeaders.get(headerName) instanceof JSONArray) {
		  			 ((JSONArray)jsonHeaders.get(headerName)).add(h.getValue());
		  		} else {
		  			JSONArray headerArray = new JSONArray();
		  			headerArray.add((String)jsonHeaders.get(headerName));
		  			headerArray.add(headerValue);
		  			jsonHeaders.remove(headerName);
		  			jsonHeaders.put(headerName, headerArray);
		  		}
		  	} else {
		  		jsonHeaders.put(headerName, headerValue);
		  	}
		}
		result.putData("responseHeaders", JSObjectConverter.jsonToScriptable(jsonHeaders));
		result.putData("responseTime", requestEndTime - requestStartTime);
		result.putData("totalTime", System.currentTimeMillis() - requestStartTime);
		return result;
	}
	
	/**
	 * A method to add cookies that were added to the request.
	 * @param param		The contents of the procedure invocation
	 * @param context	The HTTP client context. 
	 */
	@SuppressWarnings("unchecked")
	protected void addCookies(Scriptable param, HttpClientContext context) {
		// add the cookies to the context
		List<BasicClientCookie> cookies = getCookies(param);
		if (cookies != null && !cookies.isEmpty()) {
			context.addCookies(cookies);
		}
	}
	
	/**
	 * A method to warn about parameters that are not supported by the HTTP adapter
	 * @param param		The contents of the procedure invocation
	 */
	@SuppressWarnings("unchecked")
	protected void validateParameters(Scriptable param) {
		    Util.warnAboutIgnoredParameters(param, logger, ALLOWED_PARAMETERS);
	}
	
	/**
	 * A method to create an HTTP request object using the parameters passed to the the method. 
	 * @param param		The contents of the procedure invocation
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	protected HttpRequest createHttpRequest(Scriptable param) {
		
		HttpRequest request;
		
		String path = getQueryPath(param);
		List<NameValuePair> query = getQueryParameters(param);
		// path and method are both mandatory; method is compared case-insensitively, so get and
		// GET pick the same branch.
		String method = (String)getValue(param, METHOD, true);
		if (method.equalsIgnoreCase(GET_METHOD)) {
			request = HttpUtil.createGet(path, query);
		} else if (method.equalsIgnoreCase(POST_METHOD)) {
			
			Scriptable bodyParam = (Scriptable)getValue(param, BODY, false);
			// body is optional, but when it is given both contentType and content inside it are
			// mandatory; without body, POST and PUT pass null content and null type.
			String contentType = bodyParam == null ? null : (String)getValue(bodyParam, BODY_CONTENT_TYPE, true);
			String content = bodyParam == null ? null : (String)getValue(bodyParam, BODY_CONTENT, true);
			request = HttpUtil.createPost(path, query, content, contentType);
		} else if (method.equalsIgnoreCase(PUT_METHOD)) {
			
			Scriptable bodyParam = (Scriptable)getValue(param, BODY, false);
			String contentType = bodyParam == null ? null : (String)getValue(bodyParam, BODY_CONTENT_TYPE, true);
			String content = bodyParam == null ? null : (String)getValue(bodyParam, BODY_CONTENT, true);
			request = HttpUtil.createPUT(path, query, content, contentType);
		} else if (method.equalsIgnoreCase(DEL_METHOD)) {
			// DELETE is built from the path alone, so the query list is not passed for it.
			request = HttpUtil.createDELETE(path);
	    }else if (method.equalsIgnoreCase(HEAD_METHOD)) {
                        request = HttpUtil.createHEAD(path, query);
		} else {
			throw new IllegalArgumentException("Unsupported HTTP method '" + method + "'. Only GET/POST/PUT/DELETE/HEAD methods are supported.");
		}
		
		// add the headers to the request
		List<Header> requestHeaders = getHeaders(param);
		// addHeader appends rather than replaces, so the headers are added on top of whatever the
		// HttpUtil factory already set.
		for (Header header : requestHeaders) {
			request.addHeader(header);
		}
		
		return request;
	}
	
	/**
	 * An unknown charset name fails here with a RuntimeException. With debug logging on, the whole
	 * body is copied into memory, logged and wrapped in a new reader, because the stream can be
	 * read only once.
	 */
	private InvocationResult parseResponseContent(InputStream in, String contentType, String encoding) {
		Reader reader;
		try {
			reader = new InputStreamReader(in, encoding);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Failed read from the HTTP response input stream: " + e, e);
		}
		if (logger.isDebugEnabled()) {
			StringWriter htmlWriter = new StringWriter();
			String html;
			try {
				IOUtils.copy(reader, htmlWriter);
				html = htmlWriter.toString();
				htmlWriter.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			logger.debug("parseResponseContent", "Response:\n" + html);
			reader = new BufferedReader(new StringReader(html));
		}
		// Matching is by substring of the lower-cased type: application/json or
		// application/javascript gives JSON parsing, text/plain gives a text field, and anything
		// else, including the text/html default, goes to processXMLData with the reader and the
		// type.
		if (contentType.toLowerCase().contains("json") || contentType.toLowerCase().contains("javascript")) { // JavaScript JSON Content-Type -> HTTP adapter JSON parsing
			return new InvocationResult(getResponseAsScriptable(reader));
		} else if (contentType.toLowerCase().contains("plain")) { // No parsing is required for text/plain responses
			InvocationResult result = new InvocationResult();
			result.putData("text", getResponseAsString(reader));
			return result;
		} else { // XML response -> processed by ProcedureInvoker
			Object[] payload = new Object[2];
			payload[0] = reader;
			payload[1] = contentType;
			return processXMLData(payload);
		}
	}

	/**
	 * A top-level array is wrapped as {"array": [...]} so the result is always an object, and an
	 * empty body gives an empty object. There is no trimming, so whitespace before a [ sends the
	 * text to the object parser.
	 */
	private Scriptable getResponseAsScriptable(Reader reader) {
		String jsonStr = getResponseAsString(reader);
		try {
			if (jsonStr.startsWith("[")) {
				JSONObject obj = new JSONObject();
				JSONArray arr=JSONArray.parse(jsonStr);
				obj.put("array", arr);
				return JSObjectConverter.jsonToScriptable(obj);
			} else if (jsonStr.isEmpty()) {
				return JSObjectConverter.jsonToScriptable(new JSONObject());
			} else {
				return JSObjectConverter.jsonToScriptable(JSONObject.parse(jsonStr));
			}
		} catch (IOException e) {
			throw new RuntimeException("Failed to parse JSON string\n" + jsonStr, e);
		}
	}
	
	/**
	 * Reads line by line and rejoins with \n, so CRLF endings become LF and the final newline is
	 * dropped, e.g. "a\r\nb\n" becomes "a\nb"; an empty stream gives "".
	 */
	private String getResponseAsString(Reader reader) {
		String jsonStr = "";
		try {
			BufferedReader br = new BufferedReader(reader);
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}	
			if (sb.length() > 0) {
				//remove the last \n that was added previously
				jsonStr=sb.substring(0, sb.length()-1);
			}
			return jsonStr;
		} catch (IOException e) {
			throw new RuntimeException("Failed to read from the HTTP response: " + e, e);
		}
	}

	/**
	 * Returns the name of the first header element, or null when the header is absent or has no
	 * elements; execRequest then falls back to text/html.
	 */
	private String getContentType(HttpEntity entity) {
		Header contentType = entity.getContentType();
		if (contentType != null) {
			HeaderElement values[] = contentType.getElements();
			if (values.length > 0) {
				String name = values[0].getName();
				if (name != null) {
					return name;
				}
			}
		}
		return null;
	}
	
	private String getContentEncoding(HttpEntity entity) {
		Header header = entity.getContentEncoding();
		// The Content-Encoding header value is used as the charset name only when it names one; a
		// compression, such as gzip, is no charset.
		if (header != null && Charset.availableCharsets().containsKey(header.getValue())) {
			return header.getValue();
		} else {
			// fall back to the charset of the Content-Type header
			header = entity.getContentType();
			if (header != null) {
				HeaderElement[] values = header.getElements();
				for (HeaderElement element : values) {
					if ("charset".equalsIgnoreCase(element.getName())) {
						return element.getValue();
					}
				}
			}
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private List<NameValuePair> getQueryParameters(Scriptable param) {
		List<NameValuePair> res = new ArrayList<NameValuePair>();
		Scriptable queryParameters = (Scriptable)getValue(param, QUERY_PARAMETERS, false);
		if (queryParameters != null) {
			// One pair per property in getIds order; each id is cast to String, so a numeric index
			// key throws ClassCastException.
			for (Object id : queryParameters.getIds()) {
				String name = (String)id;
				String value = (String)JSONUtils.getValue(queryParameters, name, false);
				res.add(new BasicNameValuePair(name, value));
			}
		}
		return res;
	}
	
	/**
	 * Uses toString, so a non-string path is accepted; e.g. "api/items" becomes "/api/items",
	 * while "/api" is kept as it is.
	 */
	private String getQueryPath(Scriptable param) {
		String path = getValue(param, PATH, true).toString();
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		return path;
	}
	
	@SuppressWarnings("unchecked")
	private List<Header> getHeaders(Scriptable param) {
		List<Header> headers = new ArrayList<Header>();
		Scriptable headerParameters = (Scriptable)getValue(param, HEADERS, false);
		if (headerParameters != null) {
			// One header per property in getIds order, with the same String casts as the query
			// parameters.
			for (Object id : headerParameters.getIds()) {
				String name = (String)id;
				String value = (String)JSONUtils.getValue(headerParameters, name, false);
				headers.add(new BasicHeader(name, value));
			}
		}
		
		return headers;
	}
	
	@SuppressWarnings("unchecked")
	private List<BasicClientCookie> getCookies(Scriptable param) {
		
		List<BasicClientCookie> res = new ArrayList<BasicClientCookie>();
		Scriptable cookieParameters = (Scriptable)getValue(param, COOKIES, false);
		if (cookieParameters != null) {
			String path = getQueryPath(param);
			for (Object id : cookieParameters.getIds()) {
				String name = (String)id;
				String value = (String)JSONUtils.getValue(cookieParameters, name, false);
				BasicClientCookie cookie = new BasicClientCookie(name, value);
				cookie.setPath(path);
				res.add(cookie);
			}
		}
		return res;
	}
	
	private UserIdentity getConnectAsIdentity(Scriptable src) {
		Scriptable jsIdentity = (Scriptable) getValue(src, CONNECT_AS_IDENTITY, false);
		return jsIdentity == null ? null : new UserIdentity("connect-as", jsIdentity);
	}
	
	/**
	 * Every parameter lookup in this class goes through this method, so a subclass can change how
	 * values are read; isMandatory is passed straight to JSONUtils.
	 */
	protected Object getValue(Scriptable src, String name, boolean isMandatory) {
		return JSONUtils.getValue(src, name, isMandatory);
	}
	
}
