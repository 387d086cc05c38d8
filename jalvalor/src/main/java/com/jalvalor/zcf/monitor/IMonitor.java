package com.jalvalor.zcf.monitor;

import java.util.List;
import java.util.Map;

public interface IMonitor {
	/**
	 * Shared default interval that implementations may return from getMonitorInterval.
	 */
	public static final long defaultIntervalTime = 1000L;
	
	/**
	 * 需要把监控的信息塞进 monitor map 中
	 * @param monitor
	 */
	public void monitor(Map<String, String> monitor);
	
	/**
	 * 返回监控数据的每项的名称列表
	 * @return 返回数组的顺序非常重要，与上面 monitor map 里的值对应
	 */
	public List<String> getStatTitles();
	
	/**
	 * 监控的频率
	 */
	public long getMonitorInterval();
}
