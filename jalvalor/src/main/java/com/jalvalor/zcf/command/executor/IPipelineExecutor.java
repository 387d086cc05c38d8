package com.jalvalor.zcf.command.executor;

import com.jalvalor.zcf.command.Response;

/**
 * 管道命令处理器
 */
public interface IPipelineExecutor<Pipeline> {
	
	/**
	 * 处理管道命令并返回执行结果
	 * @param pipeline  管道上下文对象
	 */
	public Response execute(Pipeline pipeline) throws Exception; 
}
