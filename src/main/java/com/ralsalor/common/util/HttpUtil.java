/*
 * Builds Apache HttpClient request objects and clients. The request factories put a path and an
 * optional query into the URI through uri(), and POST and PUT also pass through withBody() to
 * attach a text entity. The requests carry no host, so a client must run them against a target
 * host. createHttpClient gives each client either a pooled connection manager or a
 * single-connection one.
 */
package com.ralsalor.common.util;

import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;

/**
 * Builds HTTP clients and requests. Requests carry the path and query only; the client runs them
 * against its target host.
 */
@SuppressWarnings("deprecation")
public class HttpUtil {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * A null or empty query returns the path untouched. Otherwise the pairs are form-encoded in
	 * UTF-8 and appended after "?", so "/a" with q="x y" gives "/a?q=x+y". The path itself is
	 * never encoded.
	 */
	private static String uri(String path, List<? extends NameValuePair> query) {
		return query == null || query.isEmpty() ? path : path + "?" + URLEncodedUtils.format(query, UTF8);
	}

	private static <R extends HttpEntityEnclosingRequestBase> R withBody(R request, String content, String contentType) {
		if (content != null) {
			// A null content type falls back to ContentType.TEXT_PLAIN. A parsed type without a
			// charset is given UTF-8, so "application/json" is sent as application/json;
			// charset=UTF-8. Null content leaves the request with no entity at all.
			ContentType type = contentType == null ? ContentType.TEXT_PLAIN : ContentType.parse(contentType);
			request.setEntity(new StringEntity(content, type.getCharset() == null ? type.withCharset(UTF8) : type));
		}
		return request;
	}

	public static HttpGet createGet(String path, List<NameValuePair> query) {
		return new HttpGet(uri(path, query));
	}

	public static HttpPost createPost(String path, List<NameValuePair> query, String content, String contentType) {
		return withBody(new HttpPost(uri(path, query)), content, contentType);
	}

	public static HttpPut createPUT(String path, List<NameValuePair> query, String content, String contentType) {
		return withBody(new HttpPut(uri(path, query)), content, contentType);
	}

	/**
	 * Unlike the other factories, this one takes no query, and the path is used as the URI exactly
	 * as given.
	 */
	public static HttpDelete createDELETE(String path) {
		return new HttpDelete(path);
	}

	public static HttpHead createHEAD(String path, List<NameValuePair> query) {
		return new HttpHead(uri(path, query));
	}

	/**
	 * @param maxConnections the most connections open at once (0: the client's default)
	 * @param cookiePolicy the cookie policy's name, or null for the default one
	 * @param threadSafe true for a client that many threads share (a connection pool)
	 */
	public static DefaultHttpClient createHttpClient(int maxConnections, String cookiePolicy, boolean threadSafe) {
		ClientConnectionManager connectionManager;
		if (threadSafe) {
			PoolingClientConnectionManager pool = new PoolingClientConnectionManager(SchemeRegistryFactory.createDefault());
			// A positive limit sets both the total and the per-route maximum to the same value, so
			// a client that talks to one host can use all of them: 10 gives 10 overall and 10 to
			// any single route. Zero or a negative value keeps the pool's defaults.
			if (maxConnections > 0) {
				pool.setMaxTotal(maxConnections);
				pool.setDefaultMaxPerRoute(maxConnections);
			}
			connectionManager = pool;
		} else {
			// The basic manager holds one connection, so maxConnections has no effect on this
			// branch.
			connectionManager = new BasicClientConnectionManager(SchemeRegistryFactory.createDefault());
		}
		DefaultHttpClient client = new DefaultHttpClient(connectionManager);
		// A null policy leaves the client's default cookie policy in place.
		if (cookiePolicy != null) {
			HttpClientParams.setCookiePolicy(client.getParams(), cookiePolicy);
		}
		return client;
	}
}
