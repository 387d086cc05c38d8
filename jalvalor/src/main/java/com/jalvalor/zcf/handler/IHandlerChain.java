/*
 * Extends IHandler, so a chain can be registered as a handler, and the adders return the chain so
 * calls can be chained.
 */
package com.jalvalor.zcf.handler;

public interface IHandlerChain<T> extends IHandler<T> {

    public IHandler<T> getHandler(String type);

    public IHandlerChain<T> addHandler(String type, IHandler<T> handler);

    public IHandlerChain<T> addPreHandler(IHandler<T> handler);

    public IHandlerChain<T> addPostHandler(IHandler<T> handler);

}
