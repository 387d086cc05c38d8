/*
 * Holds three groups of handlers for a subclass's handle to drive: ordered pre and post lists and
 * a map keyed by type. Every registration stores what TimeLoggerProxy.bind returns for the
 * handler, built with 30 and the shared handler time counter, rather than the raw argument.
 * Registration methods return this so that calls can be chained.
 */
package com.jalvalor.zcf.handler;

import com.jalvalor.zcf.reflection.TimeLoggerProxy;
import com.jalvalor.zcf.util.counter.McfCounterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractHandlerChain<T> implements IHandlerChain<T> {

    private List<IHandler<T>> preHandlers = new ArrayList<IHandler<T>>();

    private List<IHandler<T>> postHandlers = new ArrayList<IHandler<T>>();

    private Map<String, IHandler<T>> handlers = new HashMap<String, IHandler<T>>();


    public abstract boolean handle(T t);


    public IHandler<T> getHandler(String type){
        return handlers.get(type);
    }

    /**
     * Registering a type again replaces the earlier handler for it.
     */
    public IHandlerChain<T> addHandler(String type, IHandler<T> handler){
        handlers.put(type, new TimeLoggerProxy<IHandler>(30, McfCounterManager.handlerTimeCounter).bind(handler, IHandler.class));
        return this;
    }

    public IHandlerChain<T> addPreHandler(IHandler<T> handler){
        preHandlers.add(new TimeLoggerProxy<IHandler>(30, McfCounterManager.handlerTimeCounter).bind(handler, IHandler.class));
        return this;
    }

    public IHandlerChain<T> addPostHandler(IHandler<T> handler){
        postHandlers.add(new TimeLoggerProxy<IHandler>(30, McfCounterManager.handlerTimeCounter).bind(handler, IHandler.class));
        return this;
    }

    /**
     * Getters return the live collections, so changes made by callers alter the chain.
     */
    public List<IHandler<T>> getPreHandlers() {
        return preHandlers;
    }

    public List<IHandler<T>> getPostHandlers() {
        return postHandlers;
    }

    public Map<String, IHandler<T>> getHandlers() {
        return handlers;
    }

}
