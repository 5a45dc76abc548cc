package com.ralsalor.core.util;

/**
 * How RssBrokerUtils.doInTransaction treats a transaction already open on the thread.
 */
public enum TransactionPropagation {
	/** Join the thread's transaction, or open one when there is none. */
	REQUIRED,
	/** Always open a transaction of its own, suspending the thread's one meanwhile. */
	REQUIRES_NEW
}
