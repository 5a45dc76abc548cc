package com.ralsalor.integration.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mozilla.javascript.Scriptable;

/**
 * A loaded adapter: its name, the scope its script ran in, the connection manager of its back end
 * (null when it has no connection policy) and its event sources by name.
 */
public class Adapter {

	private final String name;
	private final Scriptable scope;
	private final ConnectionManager connectionManager;
	private final Map<String, Object> eventSources = new LinkedHashMap<String, Object>();

	public Adapter(String name, Scriptable scope, ConnectionManager connectionManager) {
		this.name = name;
		this.scope = scope;
		this.connectionManager = connectionManager;
		if (connectionManager != null) {
			connectionManager.adapterName = name;
		}
	}

	public String getName() {
		return name;
	}

	public Scriptable getScope() {
		return scope;
	}

	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	public Map<String, Object> getEventSources() {
		return eventSources;
	}
}
