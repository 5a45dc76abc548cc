package com.ralsalor.common.lang;

/**
 * Maps one value to another.
 */
public interface MapRunnable<A, B> {

	B run(A obj);
}
