package com.ralsalor.adapters.http.schema;

/** An HTTP authentication scheme of the policy. */
public abstract class AuthenticationScheme {
}
