package com.jalvalor.zcf.command.executor;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.Response;
import com.jalvalor.zcf.dispatcher.IExecutor;
import com.jalvalor.zcf.filter.IFilter;
import com.jalvalor.zcf.handler.IHandler;

/**
 * 命令执行器
 */
public interface ICommandExecutor extends IExecutor<Command> {

	/**
	 * 处理命令并返回执行结果
	 */
	public Response executeWithResponse(Command cmd);
	
	/**
	 * 注册精确命令处理器
	 */
	public ICommandExecutor registerHandler(String action, IHandler<Command> handler);
	
	/**
	 * 注册正则表达式命令处理器
	 * 
	 * 例如：以下将子字符串为hello的所有命令都会被helloHandler处理
	 * {a:".+hello.+"} or {a:".*hello.*"}
	 */
	public ICommandExecutor registerRegexHandler(String regex, IHandler<Command> handler);
	
	/**
	 * 增加命令过滤器
	 */
	public ICommandExecutor addFilter(IFilter<Command> filter);
	
}
