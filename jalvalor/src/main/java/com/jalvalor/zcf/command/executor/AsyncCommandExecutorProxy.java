/*
 * Wraps another command executor so that commands not marked synchronous are handed to a
 * queue-backed worker dispatcher instead of running on the caller's thread. The constructor builds
 * that dispatcher around the wrapped executor and the queue factory, attaches the shared async
 * queue and error counters, and registers it with the monitor. Responses, handler registration and
 * filters go straight to the wrapped executor, which is the same executor the dispatcher was
 * given, so handlers registered here serve both paths.
 */
package com.jalvalor.zcf.command.executor;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.Response;
import com.jalvalor.zcf.dispatcher.QueueWorkerDispatcher;
import com.jalvalor.zcf.filter.IFilter;
import com.jalvalor.zcf.handler.IHandler;
import com.jalvalor.zcf.monitor.McfMonitor;
import com.jalvalor.zcf.queue.IQueue;
import com.jalvalor.zcf.queue.factory.IQueueFactory;
import com.jalvalor.zcf.util.counter.McfCounterManager;

public class AsyncCommandExecutorProxy implements ICommandExecutor {
	private ICommandExecutor delegateExecutor;
	/**
	 * 异步命令队列分发器
	 */
	private QueueWorkerDispatcher<Command> dispatcher;
	/**
	 * 命令队列工厂
	 */
	private IQueueFactory<Command> cmdQueueFactory;
	/**
	 * 异步命令队列
	 */
	private IQueue<Command> commandQueue;
	/**
	 * 异步命令处理线程数
	 */
	private int executorThreadCount;
	
	/**
	 * Shorter form that always passes true for the dispatcher's safe flag.
	 */
	public AsyncCommandExecutorProxy(ICommandExecutor executor,
			int executorThreadCount, IQueueFactory<Command> cmdQueueFactory) {
		this(executor, executorThreadCount, cmdQueueFactory, true);
	}

	public AsyncCommandExecutorProxy(ICommandExecutor executor,
			int executorThreadCount, IQueueFactory<Command> cmdQueueFactory,
			boolean safe) {
		this.delegateExecutor = executor;
		this.executorThreadCount = executorThreadCount;
		this.cmdQueueFactory = cmdQueueFactory;
		this.dispatcher = new QueueWorkerDispatcher<Command>(this.executorThreadCount, this.delegateExecutor, this.cmdQueueFactory, safe);
		// Counters are set before the dispatcher is handed to the monitor, so the monitor never
		// sees it without them.
		this.dispatcher.setQueueCounter(McfCounterManager.asyncCmdQueueCounter);
		this.dispatcher.setErrorCounter(McfCounterManager.asyncCmdErrorQueueCounter);
		McfMonitor.addDispatcher(this.dispatcher);
	}
	
	@Override
	public boolean execute(Command cmd) {
		// Synchronous commands skip the queue: they run on the calling thread and return the
		// wrapped executor's own result.
		if (cmd.isSync())
			return this.delegateExecutor.execute(cmd);
		else {
			// The command's hashCode is the key passed to dispatch, and the returned boolean comes
			// from the dispatcher, not from running the command.
			return this.dispatcher.dispatch(cmd.hashCode(), cmd);
		}
	}

	@Override
	public Response executeWithResponse(Command cmd) {
		// Always runs synchronously, whatever isSync returns, because a response must be produced
		// before returning.
		return this.delegateExecutor.executeWithResponse(cmd);
	}

	@Override
	public ICommandExecutor registerHandler(String action,
			IHandler<Command> handler) {
		return this.delegateExecutor.registerHandler(action, handler);
	}

	@Override
	public ICommandExecutor registerRegexHandler(String regex,
			IHandler<Command> handler) {
		return this.delegateExecutor.registerRegexHandler(regex, handler);
	}

	@Override
	public ICommandExecutor addFilter(IFilter<Command> filter) {
		return this.delegateExecutor.addFilter(filter);
	}

	public IQueue<Command> getCommandQueue() {
		return commandQueue;
	}

	public void setCommandQueue(IQueue<Command> commandQueue) {
		this.commandQueue = commandQueue;
	}

	public QueueWorkerDispatcher<Command> getDispatcher() {
		return dispatcher;
	}
}
