package com.ralsalor.integration.services.impl;

import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.model.ConnectionManager;
import com.ralsalor.integration.model.InvocationContext;
import com.ralsalor.integration.model.ProcedureInvoker;
import com.ralsalor.server.integration.api.InvocationResult;

import org.mozilla.javascript.Scriptable;

/**
 * Invokes adapters' procedures.
 */
public class DataAccessServiceImpl {

	/**
	 * Runs the procedure over a connection of the adapter's connection manager (the one already
	 * bound to this thread, or one opened for this call).
	 * @param requestId the invocation's id; null for the current thread's
	 * @return the procedure's result; a failed one that says why when the procedure throws
	 */
	public InvocationResult invokeDynamicProcedure(String functionName, Adapter adapter, Long requestId,
			ProcedureInvoker invoker, Scriptable params) {
		ConnectionManager manager = adapter.getConnectionManager();
		long id = requestId == null ? Thread.currentThread().getId() : requestId.longValue();
		try {
			if (manager != null) {
				InvocationContext.useCurrentThread(manager, id, true);
			}
			try {
				return invoker.invoke(params, manager == null ? null : InvocationContext.getConnection(manager));
			} finally {
				if (manager != null) {
					InvocationContext.useCurrentThread(manager, id, false);
				}
			}
		} catch (RuntimeException e) {
			InvocationResult result = new InvocationResult();
			result.setSuccess(false);
			result.addErrorMessage("Procedure " + adapter.getName() + "." + functionName + " failed: " + e.getMessage());
			return result;
		}
	}
}
