/*
 * Accumulates per-name counts and summed durations reported by callers, then about once a minute
 * turns them into a snapshot of per-name counts and average times plus JVM memory and thread
 * figures. Callers feed recordOne, recordMany and decrRecord, which add into a per-name
 * MonitorItem. start() loads the queue settings and starts a one-second timer. Each tick drains
 * every item atomically, but only when the time gates below allow it. The snapshot is returned by
 * getValues and, when the monitor.properties flag is on, is pushed as a JSON command onto a Redis
 * list.
 */
package com.jalvalor.zcf.monitor;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.dao.redis.factory.RedisDaoFactory;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.configuration.PropertiesConfiguration;

public class ZMonitor {

	private static ConcurrentMap<String, MonitorItem> items;
	private static Map<String, Long> currentItems;
	private static String monitorQueueHost;
	private static int monitorQueuePort;
	private static String monitorQueuePassword;
	private static String monitorQueueSource;
	private static String monitorQueueService;
	private static String monitorQueueKey;
	private static boolean monitorQueueFlag;

	static {
		// A concurrent map, so recordMany can create entries from many threads through
		// putIfAbsent.
		items = new ConcurrentHashMap<String, ZMonitor.MonitorItem>();
		// Until the first snapshot is published, getValues returns this empty map.
		currentItems = new HashMap<String, Long>();
	}

	public static final String MAX_MEMORY = "maxmem";
	public static final String FREE_MEMORY = "freemem";
	public static final String THREAD_COUNTS = "threads";
	private static Timer timer;

	public static void start() {

		
		loadMonitorQueueConfig();
		timer = new Timer("ZMonitor", true);
		// The task runs every 1000 ms from now, and its own gates cut this down to one snapshot
		// per minute.
		timer.schedule(new MonitorTask(), 0, 1000);
	}

	/**
	 * Any failure, such as a missing file or a missing or unparsable port, turns pushing off, so
	 * the task never uses half-loaded settings.
	 */
	private static void loadMonitorQueueConfig() {
		try {
			PropertiesConfiguration configuration = new PropertiesConfiguration(
					"monitor.properties");
			monitorQueueFlag = configuration.getBoolean("monitorQueueFlag",
					false);
			System.out.println("loadMonitorQueueConfig monitorQueueFlag!"+monitorQueueFlag);
			if (!monitorQueueFlag)
				return;
			monitorQueueHost = configuration.getString("monitorQueueHost");
			monitorQueuePort = configuration.getInt("monitorQueuePort");
			monitorQueuePassword = configuration
					.getString("monitorQueuePassword");
			monitorQueueKey = configuration.getString("monitorQueueKey");
			monitorQueueService = configuration.getString("monitorQueueService");
			monitorQueueSource = configuration.getString("monitorQueueSource");
		} catch (Exception e) {
			monitorQueueFlag = false;
			System.out.println("loadMonitorQueueConfig error! " + e.getMessage());
		}
	}

	/** 统计一次 */
	public static void recordOne(String name, long time) {
		recordMany(name, 1, time);
	}

	/** 统计一次 */
	public static void recordOne(String name) {
		recordMany(name, 1, 0);
	}

	/**
	 * Lowers the count by one and adds no time. A name whose window total is zero is left out of
	 * the next snapshot.
	 */
	public static void decrRecord(String name) {
		recordMany(name, -1, 0);
	}

	/** 统计多次 */
	public static void recordMany(String name, long count, long time) {
		MonitorItem item = items.get(name);
		if (item == null) {
			// If two threads race here, putIfAbsent keeps only the first item and the next get
			// returns it, so no count goes into a discarded item.
			items.putIfAbsent(name, new MonitorItem());
			item = items.get(name);
		}
		item.add(count, time);
	}

	/** 返回当前的值 */
	public static Map<String, Long> getValues() {
		return currentItems;
	}

	/**
	 * Holds the running totals for one name. Its methods are synchronized, so an add never
	 * interleaves with a drain.
	 */
	private static class MonitorItem {
		private long count;
		private long time;

		public synchronized void add(long count, long time) {
			this.count += count;
			this.time += time;
		}

		/**
		 * Copies and resets under one lock, so each add lands either in the returned copy or in
		 * the next window.
		 */
		public synchronized MonitorItem dumpAndClearItem() {
			MonitorItem item = new MonitorItem();
			item.count = this.count;
			item.time = this.time;
			this.count = 0;
			this.time = 0;
			return item;
		}
	}

	private static long lastUpdate = 0;

	private static class MonitorTask extends TimerTask {

		@Override
		public void run() {
			try {
				long current = System.currentTimeMillis();
				// 至少间隔50秒, 且只在每分钟的前10秒内统计一次
				if (current - lastUpdate < 50000) {
					return;
				}
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(current);
				if (cal.get(Calendar.SECOND) > 10) {
					return;
				}
				// Set only after both gates pass. Seconds 0 to 10 give up to 11 ticks, and the
				// 50-second gap keeps only the first. For example, after a snapshot at 12:00:00
				// the ticks up to 12:00:10 return early, and the next snapshot comes at 12:01:00.
				lastUpdate = current;

				Map<String, Long> ret = new HashMap<String, Long>();
				for (Map.Entry<String, MonitorItem> entry : items.entrySet()) {
					String name = entry.getKey();
					MonitorItem item = entry.getValue().dumpAndClearItem();
					long count = item.count;
					long time = item.time;
					// Skipping names with zero count avoids dividing by zero below and drops idle
					// names.
					if (count == 0) {
						continue;
					}
					ret.put(makeName(name + "_Count"), count);
					// This is an integer average: a count of 4 with a time of 1000 gives 250.
					ret.put(makeName(name + "_Time"), time / count);
				}
				monitorJvm(ret);
				// set the current items.
				currentItems = Collections.unmodifiableMap(ret);
			} catch (Exception e) {
			}

			// Reached only after a snapshot attempt, because the early returns leave run(). If
			// building the snapshot threw, the previous currentItems is pushed.
			if (monitorQueueFlag) {
				try {
					Command command = new Command("fetch", "javaLogProcess");
					command.setParam("content", currentItems);
					command.setParam("service", monitorQueueService);
					command.setParam("source", monitorQueueSource);
					command.setSource(monitorQueueSource);
					System.out.println(command);
					// Failures are only printed, so a broken queue never stops the timer.
					RedisDaoFactory.getRedisDao(monitorQueueHost,
							monitorQueuePort, monitorQueuePassword).lpush(
							monitorQueueKey, command.toJSON());
				} catch (Exception e) {
					System.out.println("push monitor server error!");
				}

			}
		}

		private String makeName(String name) {
			// For example, "db query_Count" becomes "db_query_Count".
			return name.replaceAll(" ", "_");
		}
	}

	/**
	 * Wraps a value in a one-entry map under "count".
	 */
	private static Map<String, Object> getCountValue(Object value) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("count", value);
		return map;
	}

	private static void monitorJvm(Map<String, Long> monitor) {
		long maxMemory = Runtime.getRuntime().maxMemory();
		long allocatedMemory = Runtime.getRuntime().totalMemory();
		long allocatedFreeMemory = Runtime.getRuntime().freeMemory();
		// Free memory here is the heap not yet allocated plus the free part of the allocated heap.
		// With a max of 1024 MB, a total of 512 MB and 100 MB free, it gives 612 MB.
		long totalFreeMemory = (maxMemory - allocatedMemory)
				+ allocatedFreeMemory;
		ThreadGroup parentThread;
		// Climbs to the root thread group, so activeCount estimates the live threads across the
		// whole JVM rather than only the current group.
		for (parentThread = Thread.currentThread().getThreadGroup(); parentThread
				.getParent() != null; parentThread = parentThread.getParent())
			;
		int totalThread = parentThread.activeCount();
		monitor.put(THREAD_COUNTS, (long) totalThread);
		monitor.put(MAX_MEMORY, maxMemory);
		monitor.put(FREE_MEMORY, totalFreeMemory);
	}
}
