package com.ralsalor.integration.model;

import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Opens and closes an adapter's connections to its back end. InvocationContext opens one for
 * each invocation; at most maxConcurrentRequestsPerNode are open at once (0: no limit).
 */
public abstract class ConnectionManager {

	/** The label of the connectivity row that names the kind of connection. */
	public static final String CONNECTION_MANAGER_TYPE_STR = "Connection Type:";

	/** The name of the adapter the manager belongs to, set by the adapter. */
	protected String adapterName;

	private Semaphore concurrentRequests;

	public void setMaxConcurrentRequestsPerNode(int maxConcurrentRequestsPerNode) {
		concurrentRequests = maxConcurrentRequestsPerNode > 0 ? new Semaphore(maxConcurrentRequestsPerNode, true) : null;
	}

	protected abstract Object openConnection(boolean connectAsActiveUser);

	protected abstract void closeConnection(Object connection, boolean connectAsActiveUser);

	/** Opens a connection, waiting while the maximum of concurrent requests is reached. */
	Object open(boolean connectAsActiveUser) {
		Semaphore semaphore = concurrentRequests;
		if (semaphore != null) {
			semaphore.acquireUninterruptibly();
		}
		try {
			return openConnection(connectAsActiveUser);
		} catch (RuntimeException e) {
			if (semaphore != null) semaphore.release();
			throw e;
		}
	}

	void close(Object connection, boolean connectAsActiveUser) {
		try {
			closeConnection(connection, connectAsActiveUser);
		} finally {
			if (concurrentRequests != null) concurrentRequests.release();
		}
	}

	/** Frees what the manager holds; called when its adapter is unloaded. */
	public void destroy() {
	}

	/** @return label and value rows that describe how the back end is reached */
	public abstract List<ConnectivityEntry> getConnectivityDetails();

	public static class ConnectivityEntry {
		public final String label;
		public final String value;

		public ConnectivityEntry(String label, String value) {
			this.label = label;
			this.value = value;
		}
	}
}
