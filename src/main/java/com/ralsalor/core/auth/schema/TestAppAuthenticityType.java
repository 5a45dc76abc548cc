package com.ralsalor.core.auth.schema;

/** &lt;testAppAuthenticity/&gt;: the test of the application's authenticity. */
public class TestAppAuthenticityType {
}
