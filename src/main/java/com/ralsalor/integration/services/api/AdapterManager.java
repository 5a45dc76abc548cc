/*
 * Keeps loaded adapters by folder name, in load order. init fills the map, getAdapter reads it,
 * and destroy stops event sources and connection managers. A folder without NAME.js is skipped,
 * and one that fails to load is logged and left out while the rest still load.
 */
package com.ralsalor.integration.services.api;

import com.ralsalor.adapters.http.HTTPConnectionPolicyProcessor;
import com.ralsalor.adapters.http.schema.HTTPConnectionPolicyType;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.model.ConnectionManager;
import com.ralsalor.integration.notification.EventSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Loads the adapters of the adapters folder at start: each subfolder NAME holds the adapter's
 * script NAME.js, run once in the adapter's own scope, and may hold NAME.xml, the connection
 * policy of its HTTP back end. While it runs, the script creates the adapter's event sources by
 * calling createEventSource(options); their notifications start at once.
 */
public class AdapterManager {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(AdapterManager.class, RalsalorLogger.MessagesBundles.CORE);

	private String adaptersDir;
	private final Map<String, Adapter> adapters = new LinkedHashMap<String, Adapter>();

	public void setAdaptersDir(String adaptersDir) {
		this.adaptersDir = adaptersDir;
	}

	public void init() {
		// listFiles gives null when the path is not a readable directory, so a missing adapters
		// folder loads nothing.
		File[] folders = new File(adaptersDir).listFiles();
		if (folders == null) {
			return;
		}
		// Sorting makes adapters load in path order, and the LinkedHashMap keeps that order for
		// destroy.
		Arrays.sort(folders);
		for (File folder : folders) {
			if (new File(folder, folder.getName() + ".js").isFile()) {
				try {
					adapters.put(folder.getName(), loadAdapter(folder));
				} catch (Exception e) {
					logger.errorNoExternalization("init", "Adapter " + folder.getName() + " is not loaded: " + e);
				}
			}
		}
	}

	private Adapter loadAdapter(File folder) throws Exception {
		String name = folder.getName();
		ConnectionManager connectionManager = null;
		File policyFile = new File(folder, name + ".xml");
		if (policyFile.isFile()) {
			HTTPConnectionPolicyType policy = (HTTPConnectionPolicyType) JAXBContext.newInstance(HTTPConnectionPolicyType.class)
					.createUnmarshaller().unmarshal(policyFile);
			connectionManager = new HTTPConnectionPolicyProcessor().getConnectionPolicy(policy);
			// The limit comes from the XML attribute. When it is 0 or absent the manager gets no
			// semaphore; 3, for example, gives a fair semaphore with three permits.
			connectionManager.setMaxConcurrentRequestsPerNode(policy.getMaxConcurrentConnectionsPerNode());
		}
		// Context.enter binds a Rhino context to this thread for running the script, and the
		// finally block exits it.
		Context cx = Context.enter();
		Reader script = new InputStreamReader(new FileInputStream(new File(folder, name + ".js")), "UTF-8");
		try {
			Scriptable scope = cx.initStandardObjects();
			final Adapter adapter = new Adapter(name, scope, connectionManager);
			// The function is placed in the scope before the script runs, so the script's
			// top-level code can call it. The adapter it captures is put into the map only after
			// the script finishes.
			scope.put("createEventSource", scope, new BaseFunction() {
				private static final long serialVersionUID = 1L;

				@Override
				public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
					// A call without an object as its first argument throws here instead of making
					// an event source.
					EventSource eventSource = new EventSource(adapter, (Scriptable) args[0]);
					adapter.getEventSources().put(eventSource.getName(), eventSource);
					eventSource.startNotifications();
					return Undefined.instance;
				}
			});
			cx.evaluateReader(scope, script, name + ".js", 1, null);
			return adapter;
		} finally {
			script.close();
			Context.exit();
		}
	}

	/** @return the adapter, or null when no adapter has that name */
	public Adapter getAdapter(String adapterName) {
		return adapters.get(adapterName);
	}

	public void destroy() {
		for (Adapter adapter : adapters.values()) {
			// The map holds plain Objects, so each entry is cast back to EventSource before its
			// notifications stop.
			for (Object eventSource : adapter.getEventSources().values()) {
				((EventSource) eventSource).stopNotifications();
			}
			// The manager is null for an adapter loaded without NAME.xml.
			if (adapter.getConnectionManager() != null) {
				adapter.getConnectionManager().destroy();
			}
		}
	}
}
