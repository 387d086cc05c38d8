/*
 * Reports request, timing, error and redis counters, plus worker usage for each dispatcher, into
 * the shared stats map. Counter values come from McfCounterManager and the error count from
 * LogUtils. Dispatchers register through the static addDispatcher and are shared by every
 * instance. Each dispatcher i adds the keys work<i> and workq<i>, holding working/total and
 * queued/total worker counts, and their queue sizes are summed into cmdq. getStatTitles lists the
 * same keys in a fixed order.
 */
package com.jalvalor.zcf.monitor;

import com.jalvalor.zcf.dispatcher.QueueWorkerDispatcher;
import com.jalvalor.zcf.util.ListUtils;
import com.jalvalor.zcf.util.LogUtils;
import com.jalvalor.zcf.util.counter.McfCounterManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class McfMonitor implements IMonitor {
	// 发起请求的总数
	public static final String CMD_COUNT = "cmd";
	// 请求的平均每次执行时间
	public static final String CMD_TIME_LOGGER = "cmdtime";
	// 请求排队
	public static final String CMD_QUEUE_SIZE = "cmdq";
	// 异步请求的失败请求数
	public static final String CMD_ERROR_QUEUE_SIZE = "cmderrq";
	// 请求的普通处理时间
	public static final String HANDLE_TIME_LOGGER = "htime";
	// 我们客户端请求的总数
	public static final String CMD_CLIENT_COUNT = "cmdc_p";
	// 我们客户端请求的平均每次时间
	public static final String CMD_CLIENT_TIME_LOGGER = "cmdc_t";
	// 分发的服务器任务
	public static final String DISPATCHER_WORKER = "work";
	// 分发的服务器排队
	public static final String DISPATCHER_WORKER_QUEUE = "workq";
	// 错误日志的总数
	public static final String ERROR = "error";
	//全局的 redis 的平均响应时间
	public static final String REDIS_TIME_LOGGER = "redis_t";
	//全局的 redis 的平均在线请求数
	public static final String REDIS_PROCESS_LOGGER = "redis_p";
	
	// 保存所有的调用这个监控类的分发器
	private final static List<QueueWorkerDispatcher<?>> dispatchers = new ArrayList<QueueWorkerDispatcher<?>>();
	/**
	 * Stays 0 until set, which means the default interval is used.
	 */
	private long monitorIntervalTime;
	
	@Override
	public void monitor(Map<String, String> monitor) {
		monitor.put(CMD_COUNT, McfCounterManager.cmdCounter.getCountChange() + "");
		monitor.put(CMD_TIME_LOGGER, McfCounterManager.cmdTimeCounter.getCountChange() + "");
		monitor.put(CMD_ERROR_QUEUE_SIZE, McfCounterManager.asyncCmdErrorQueueCounter.getCount() + "");
		monitor.put(ERROR, LogUtils.errorCounter.getCount() + "");
		monitor.put(HANDLE_TIME_LOGGER, McfCounterManager.handlerTimeCounter.getCountChange() + "");
		monitor.put(CMD_CLIENT_COUNT, McfCounterManager.cmdcCounter.getCountChange() + "");
		monitor.put(CMD_CLIENT_TIME_LOGGER, McfCounterManager.cmdcTimeCounter.getCountChange() + "");
		monitor.put(REDIS_TIME_LOGGER, McfCounterManager.redisTimeCounter.getCountChange() + "");
		monitor.put(REDIS_PROCESS_LOGGER, McfCounterManager.redisCounter.getCountChange() + "");
		
		// i numbers dispatchers in registration order, so work0 is the first one added.
		int i = 0;
		int queueSize = 0;
		for(QueueWorkerDispatcher<?> dispatcher : dispatchers) {
			queueSize += dispatcher.getTotalQueueCount();
			// Values are fractions such as 3/8; MonitorManager alarm checks compare only the part
			// before the slash.
			monitor.put(DISPATCHER_WORKER + i, dispatcher.getWorkingWorkerCount() + "/" + dispatcher.getWorkerCount());
			monitor.put(DISPATCHER_WORKER_QUEUE + i, dispatcher.getHasQueueWorkerCount() + "/" + dispatcher.getWorkerCount());
			i++;
		}
		// Written after the loop so it holds the sum over all dispatchers, or 0 when none are
		// registered.
		monitor.put(CMD_QUEUE_SIZE, queueSize + "");
	}

	@Override
	public List<String> getStatTitles() {
		// The order is cmd, cmdtime, htime, cmdq, cmderrq, then the work/workq pair for each
		// dispatcher, then error, cmdc_p, cmdc_t, redis_p, redis_t. Two dispatchers add work0,
		// workq0, work1, workq1.
		List<String> titles = ListUtils.toList(CMD_COUNT, CMD_TIME_LOGGER,
				HANDLE_TIME_LOGGER, CMD_QUEUE_SIZE, CMD_ERROR_QUEUE_SIZE);
		// MonitorManager builds its header from these titles at registration, so dispatchers must
		// be added before that to get columns.
		for(int i = 0;i < dispatchers.size();i++) {
			titles.add(DISPATCHER_WORKER + i);
			titles.add(DISPATCHER_WORKER_QUEUE + i);
		}
		titles.addAll(ListUtils.toList(ERROR, CMD_CLIENT_COUNT, CMD_CLIENT_TIME_LOGGER, REDIS_PROCESS_LOGGER, REDIS_TIME_LOGGER));
		return titles;
	}

	@Override
	public long getMonitorInterval() {
		return monitorIntervalTime > 0 ? monitorIntervalTime : defaultIntervalTime;
	}
	
	public McfMonitor setMonitorInterval(long monitorInterval) {
		this.monitorIntervalTime = monitorInterval;
		return this;
	}

	/**
	 * The list is static and shared; each call adds another pair of worker columns, even for a
	 * dispatcher already added.
	 */
	public static void addDispatcher(QueueWorkerDispatcher<?> dispatcher) {
		dispatchers.add(dispatcher);
	}
}
