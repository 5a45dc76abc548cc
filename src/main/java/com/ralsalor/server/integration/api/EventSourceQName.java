package com.ralsalor.server.integration.api;

/**
 * The qualified name of an event source: its adapter and its name. The canonical name
 * "adapter:eventSource" identifies it in the database.
 */
public class EventSourceQName {

	private static final String SEPARATOR = ":";

	private final String adapterName;
	private final String eventSourceName;

	public EventSourceQName(String adapterName, String eventSourceName) {
		this.adapterName = adapterName;
		this.eventSourceName = eventSourceName;
	}

	/** @return the name whose canonical form is given */
	public static EventSourceQName parse(String canonicalName) {
		int separator = canonicalName.indexOf(SEPARATOR);
		if (separator < 0) {
			throw new IllegalArgumentException("Not an event source name: " + canonicalName);
		}
		return new EventSourceQName(canonicalName.substring(0, separator), canonicalName.substring(separator + 1));
	}

	public String getCanonicalName() {
		return adapterName + SEPARATOR + eventSourceName;
	}

	public String getAdapterName() {
		return adapterName;
	}

	public String getEventSourceName() {
		return eventSourceName;
	}

	@Override
	public String toString() {
		return getCanonicalName();
	}
}
