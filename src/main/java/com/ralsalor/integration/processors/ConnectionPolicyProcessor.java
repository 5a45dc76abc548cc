package com.ralsalor.integration.processors;

import com.ralsalor.integration.model.ConnectionManager;
import com.ralsalor.integration.schema.BackendConnectionPolicy;

/**
 * Turns an adapter's connection policy into the connection manager of its back end.
 */
public interface ConnectionPolicyProcessor {

	ConnectionManager getConnectionPolicy(BackendConnectionPolicy connectionPolicy);
}
