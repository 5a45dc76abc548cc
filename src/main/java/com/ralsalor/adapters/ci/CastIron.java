/*
 * Routes a Cast Iron procedure invocation to an HTTP adapter call. invoke reads the optional
 * requestType parameter and defaults to http. A string value outside SUPPORTED_REQ_TYPES is logged
 * as a warning and then rejected with a RuntimeException. A fresh HTTP invoker is built for each
 * call, carries the debug flag over, and receives the same parameters and connection unchanged.
 */
package com.ralsalor.adapters.ci;

import com.ralsalor.adapters.http.HTTP;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.integration.model.ProcedureInvoker;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.util.JSONUtils;

import java.util.Arrays;
import java.util.List;

import org.mozilla.javascript.Scriptable;

public class CastIron extends ProcedureInvoker {

	private final static RalsalorServerLogger logger = new RalsalorServerLogger(CastIron.class, RalsalorLogger.MessagesBundles.CORE);

	private static final long serialVersionUID = 1L;

	protected final static String PARAM_REQUEST_TYPE = "requestType";
	protected final static String REQ_TYPE_HTTP = "http";
	/**
	 * The request types invoke accepts; each accepted type also needs its own branch in invoke to
	 * produce a result.
	 */
	protected final static List<String> SUPPORTED_REQ_TYPES = Arrays.asList(new String[]{REQ_TYPE_HTTP});
	
	private final static String LOGGER_REQUEST_TYPE_IGNORED = "logger.requestType.ignored";
	
	/**
	 * Stored here as well as passed to the superclass so invoke can hand the same setting to the
	 * HTTP invoker it creates; the no-argument constructor leaves it false.
	 */
	private boolean includeDebugInfo = false;
	
	public CastIron() {}
	
	public CastIron(boolean includeDebugInfo) {
		super(includeDebugInfo);
		this.includeDebugInfo = includeDebugInfo;
	}
	
	@Override
	public InvocationResult invoke(Scriptable parameters, Object connection) {
		String reqType = REQ_TYPE_HTTP;
		Object requestTypeValue = JSONUtils.getValue(parameters, PARAM_REQUEST_TYPE, false);
		// A requestType that is not a String, such as a number, is never checked and leaves the
		// http default in place.
		if (requestTypeValue != null && requestTypeValue instanceof String) {
			if (!isSupportedRequestType((String)requestTypeValue)) {
				logger.warn("invoke", LOGGER_REQUEST_TYPE_IGNORED, requestTypeValue);
				throw new RuntimeException("Unsupported requestType for Cast Iron adapater " + requestTypeValue);
			} else {
				reqType = (String)requestTypeValue;
			}
		}
		
		logger.debug("invoke", "Using request type " + reqType + " for CastIron adapter");
		if (reqType.equals(REQ_TYPE_HTTP)) {
			HTTP httpAdapter;
			if (includeDebugInfo) {
				httpAdapter = new HTTP(includeDebugInfo);
			} else {
				httpAdapter = new HTTP();
			}
			
			return httpAdapter.invoke(parameters, connection);
			
		}
		
		return null;
		
	}
		
	private boolean isSupportedRequestType(String reqType) {
		return SUPPORTED_REQ_TYPES.contains(reqType);
	}

}
