package com.ralsalor.core.persistence;

import java.security.PrivilegedAction;

/**
 * A unit of persistent work, run by RssBrokerUtils.doInTransaction. run() calls attempt with the
 * entities it was given, and calls it again, up to the number of attempts, while it fails.
 */
public abstract class PersistentAction<T> implements PrivilegedAction<T> {

	private final int attempts;
	private final PersistentEntity[] entities;

	public PersistentAction() {
		this(1);
	}

	public PersistentAction(int attempts, PersistentEntity... entities) {
		this.attempts = Math.max(1, attempts);
		this.entities = entities;
	}

	protected abstract T attempt(PersistentEntity... entities);

	@Override
	public T run() {
		for (int i = 1; ; i++) {
			try {
				return attempt(entities);
			} catch (RuntimeException e) {
				if (i >= attempts) {
					throw e;
				}
			}
		}
	}
}
