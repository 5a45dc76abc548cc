package com.ralsalor.adapters.http.schema;

/** &lt;cookiePolicy&gt;: how the back end's cookies are kept. */
public enum CookiePolicyType {
	IGNORE_COOKIES, NETSCAPE, RFC_2109, RFC_2965, BEST_MATCH, BROWSER_COMPATIBILITY
}
