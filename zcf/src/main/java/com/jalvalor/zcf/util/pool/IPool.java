/*
 * Borrow-and-return contract: callers take an object, use it, then hand it back.
 */
package com.jalvalor.zcf.util.pool;

public interface IPool<T> {
	T borrowObject() throws Exception;

	void releaseObj(T obj);
}
