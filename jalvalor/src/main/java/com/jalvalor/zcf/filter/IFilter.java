/*
 * Single-method contract: filter returns a boolean verdict for one element.
 */
package com.jalvalor.zcf.filter;

public interface IFilter<T> {
    boolean filter(T t);
}
