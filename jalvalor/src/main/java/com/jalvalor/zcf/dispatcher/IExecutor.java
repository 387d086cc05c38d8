package com.jalvalor.zcf.dispatcher;

/**
 * 执行器接口
 * @param <T> 待处理的对象
 */
public interface IExecutor<T> {
    /**
     * 处理对象T
     */
    boolean execute(T t);
}
