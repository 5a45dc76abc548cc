package com.ralsalor.adapters.http.schema;

/** &lt;digest/&gt; */
public class DigestAuthentication extends AuthenticationScheme {
}
