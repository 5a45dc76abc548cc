package com.ralsalor.adapters.http.schema;

/** &lt;basic/&gt; */
public class BasicAuthentication extends AuthenticationScheme {
}
