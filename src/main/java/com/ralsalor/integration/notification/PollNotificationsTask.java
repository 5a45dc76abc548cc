/*
 * Runs an event source's poll repeatedly on a pool of two daemon threads shared by every task.
 * registerTask starts the schedule and unregisterTask stops it, both synchronized on the task.
 */
package com.ralsalor.integration.notification;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Polls an event source (its onPoll callback) every interval, in seconds.
 */
class PollNotificationsTask {

	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "event-source-poll");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final EventSource eventSource;
	private final int pollInterval;
	private ScheduledFuture<?> future;

	PollNotificationsTask(EventSource eventSource, int pollInterval) {
		this.eventSource = eventSource;
		// Values below 1, such as 0, become 1, so polling happens every second rather than being
		// rejected by the scheduler.
		this.pollInterval = Math.max(1, pollInterval);
	}

	synchronized void registerTask() {
		// With a fixed delay, the next poll starts an interval after the previous one ends, so
		// slow polls never overlap.
		future = scheduler.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				eventSource.poll();
			}
		}, pollInterval, pollInterval, TimeUnit.SECONDS);
	}

	synchronized void unregisterTask() {
		if (future != null) {
			future.cancel(false);
			future = null;
		}
	}
}
