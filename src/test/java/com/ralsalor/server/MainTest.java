/*
 * Checks that the shared in-process server answers HTTP and writes to its data folder, and that a
 * second JVM started on that server's port exits with an error.
 */
package com.ralsalor.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class MainTest {

	@Test
	public void startedServerAnswersHttp() throws Exception {
		String[] answer = TestServer.get("/console/api/no-such-resource");
		assertEquals("404", answer[0]);
		assertTrue(TestServer.getDataDir().list().length > 0);
	}

	@Test
	public void aTakenPortEndsTheProcess() throws Exception {
		File dataDir = new File("target/test-busy-port");
		FileUtils.deleteDirectory(dataDir);
		// The port already held by the in-process server makes binding fail; launch sends the
		// child's output to server.log.
		Process process = TestServer.launch(dataDir, TestServer.start().getPort());
		try {
			// waitFor returns false if the process still runs after 60 s. The finally clause kills
			// it either way.
			assertTrue("the process still runs", process.waitFor(60, TimeUnit.SECONDS));
		} finally {
			process.destroyForcibly();
		}
		assertTrue(process.exitValue() != 0);
		assertTrue(FileUtils.readFileToString(new File(dataDir, "server.log"), "UTF-8").contains("Failed to bind"));
	}
}
