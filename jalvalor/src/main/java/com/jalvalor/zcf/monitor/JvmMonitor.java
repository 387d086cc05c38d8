/*
 * Samples JVM memory and the thread count into the shared stats map under three fixed keys, in the
 * same order as its titles.
 */
package com.jalvalor.zcf.monitor;

import com.jalvalor.zcf.util.ListUtils;

import java.util.List;
import java.util.Map;

public class JvmMonitor implements IMonitor {

	public static final String MAX_MEMORY = "maxmem";
	public static final String FREE_MEMORY = "freemem";
	public static final String THREAD_COUNTS = "threads";
	private long monitorIntervalTime;
	
	@Override
	public void monitor(Map<String, String> monitor) {
		long maxMemory = java.lang.Runtime.getRuntime().maxMemory();
		long allocatedMemory = java.lang.Runtime.getRuntime().totalMemory();
		long allocatedFreeMemory = java.lang.Runtime.getRuntime().freeMemory();
		// Free memory counts heap not yet allocated plus free space in the allocated part: max
		// 1024 MB, total 512 MB and free 100 MB give 612 MB.
		long totalFreeMemory = (maxMemory - allocatedMemory) + allocatedFreeMemory;
		
		ThreadGroup parentThread;
		// Climbs to the root thread group so the count covers all threads, not just this group.
		for (parentThread = Thread.currentThread().getThreadGroup(); 
			parentThread.getParent() != null; 
			parentThread = parentThread.getParent());
		// activeCount is an estimate.
		int totalThread = parentThread.activeCount();
		
		monitor.put(MAX_MEMORY, maxMemory + "");
		monitor.put(FREE_MEMORY, totalFreeMemory + "");
		monitor.put(THREAD_COUNTS, totalThread + "");
	}

	@Override
	public List<String> getStatTitles() {
		return ListUtils.toList(MAX_MEMORY, FREE_MEMORY, THREAD_COUNTS);
	}

	@Override
	public long getMonitorInterval() {
		// Zero or a negative value falls back to the 1000 ms default.
		return monitorIntervalTime > 0 ? monitorIntervalTime : defaultIntervalTime;
	}
	
	public JvmMonitor setMonitorInterval(long monitorInterval) {
		this.monitorIntervalTime = monitorInterval;
		return this;
	}

}
