/*
 * Single-method contract: handle processes one element and returns a boolean.
 */
package com.jalvalor.zcf.handler;

public interface IHandler<T> {

    boolean handle(T t);
}
