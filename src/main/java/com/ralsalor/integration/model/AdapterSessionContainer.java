package com.ralsalor.integration.model;

import com.ralsalor.core.auth.impl.AuthenticationContext;

import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The adapters' state kept in the session of the current request, one entry per adapter.
 */
public class AdapterSessionContainer {

	private static final String SESSION_ATTRIBUTE = "ralsalor-adapter-session";

	private final Map<String, Object> adapterStates = new HashMap<String, Object>();

	/** @return the container of the current request's session, made on first use */
	public static AdapterSessionContainer getSession() {
		HttpServletRequest request = AuthenticationContext.getCurrentRequest();
		if (request == null) {
			throw new IllegalStateException("No request is being processed on this thread");
		}
		HttpSession session = request.getSession();
		synchronized (session) {
			AdapterSessionContainer container = (AdapterSessionContainer) session.getAttribute(SESSION_ATTRIBUTE);
			if (container == null) {
				container = new AdapterSessionContainer();
				session.setAttribute(SESSION_ATTRIBUTE, container);
			}
			return container;
		}
	}

	/** @return the adapter's state, made by the creator when the session has none yet */
	public synchronized <T> T getOrCreateAdapterState(String adapterName, Class<T> type, PrivilegedAction<T> creator) {
		Object state = adapterStates.get(adapterName);
		if (state == null) {
			state = creator.run();
			adapterStates.put(adapterName, state);
		}
		return type.cast(state);
	}
}
