package com.ralsalor.integration.js;

import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.model.ProcedureInvoker;
import com.ralsalor.server.integration.api.InvocationResult;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Runs a procedure written in the adapter's script: calls that function of the adapter's scope
 * with the parameters (indexed 0..n-1) as its arguments. An object it returns is the result's
 * data; another value is put as "result".
 */
public class JavaScriptProcedureInvoker extends ProcedureInvoker {

	private static final long serialVersionUID = 1L;

	private final Adapter adapter;
	private final String functionName;

	public JavaScriptProcedureInvoker(Adapter adapter, String functionName) {
		this.adapter = adapter;
		this.functionName = functionName;
	}

	@Override
	public InvocationResult invoke(Scriptable parameters, Object connection) {
		Context cx = Context.enter();
		try {
			Scriptable scope = adapter.getScope();
			Object function = ScriptableObject.getProperty(scope, functionName);
			if (!(function instanceof Function)) {
				throw new IllegalArgumentException("Adapter " + adapter.getName() + " has no function " + functionName);
			}
			List<Object> args = new ArrayList<Object>();
			while (parameters != null && parameters.has(args.size(), parameters)) {
				args.add(parameters.get(args.size(), parameters));
			}
			Object value = ((Function) function).call(cx, scope, scope, args.toArray());
			if (value instanceof Scriptable) {
				return new InvocationResult((Scriptable) value);
			}
			InvocationResult result = new InvocationResult();
			if (value != null && !(value instanceof Undefined)) {
				result.putData("result", value);
			}
			return result;
		} finally {
			Context.exit();
		}
	}
}
