package com.ralsalor.integration.notification;

/**
 * Holds sending back while a push service asked to wait: after setTimeout, canSend waits (a second
 * at most) and answers false until that many seconds (at most the maximum wait) have passed.
 */
public class ServiceSemaphore {

	private final int maxWaitSec;
	private volatile long resumeAt;

	public ServiceSemaphore(int maxWaitSec) {
		this.maxWaitSec = maxWaitSec;
	}

	public boolean canSend() {
		long wait = resumeAt - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(Math.min(wait, 1000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return System.currentTimeMillis() >= resumeAt;
	}

	public void setTimeout(int seconds) {
		int wait = seconds < 0 || seconds > maxWaitSec ? maxWaitSec : seconds;
		resumeAt = System.currentTimeMillis() + wait * 1000L;
	}
}
