package com.ralsalor.integration.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds connections of connection managers to the invocation running on the current thread.
 * Bindings nest: the connection is opened by the first bind and closed by its last unbind.
 */
public class InvocationContext {

	private static class Binding {
		final Object connection;
		int count;

		Binding(Object connection) {
			this.connection = connection;
		}
	}

	private static final ThreadLocal<Map<ConnectionManager, Binding>> bindings = new ThreadLocal<Map<ConnectionManager, Binding>>() {
		@Override
		protected Map<ConnectionManager, Binding> initialValue() {
			return new HashMap<ConnectionManager, Binding>();
		}
	};

	/**
	 * @param bind true to bind a connection of the manager to this thread, false to release it
	 * A null manager (an adapter without a back end) binds nothing.
	 * @param requestId the invocation's id
	 */
	public static void useCurrentThread(ConnectionManager manager, long requestId, boolean bind) {
		if (manager == null) {
			return;
		}
		Map<ConnectionManager, Binding> map = bindings.get();
		Binding binding = map.get(manager);
		if (bind) {
			if (binding == null) {
				binding = new Binding(manager.open(false));
				map.put(manager, binding);
			}
			binding.count++;
		} else if (binding != null && --binding.count == 0) {
			map.remove(manager);
			manager.close(binding.connection, false);
		}
	}

	/** @return the connection of the manager bound to this thread, or null */
	public static Object getConnection(ConnectionManager manager) {
		Binding binding = bindings.get().get(manager);
		return binding == null ? null : binding.connection;
	}
}
