package com.ralsalor.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainTest {

	@Test
	public void startedServerAnswersHttp() throws Exception {
		String[] answer = TestServer.get("/console/api/no-such-resource");
		assertEquals("404", answer[0]);
		assertTrue(TestServer.getDataDir().list().length > 0);
	}
}
