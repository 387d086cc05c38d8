/*
 * Collects stats from registered monitors into one concurrent map, writes them out periodically
 * through outputers, and raises alarms when values cross configured thresholds. Register monitors
 * and outputers first, then call start. start fixes the tab-separated title header, adds a log
 * outputer, and starts one collector thread per monitor plus a single output thread. Each
 * outputInterval, the output thread hands every outputer the monitors and the stats, then checks
 * each stat title against the AlarmInfo list. An alarm either passes a warning stage that must
 * persist before it is sent, or fires at once above the alarm threshold; a per-title timer limits
 * how often handlers are called.
 */
package com.jalvalor.zcf.monitor;

import com.jalvalor.zcf.monitor.alarm.AlarmInfo;
import com.jalvalor.zcf.monitor.alarm.IAlarmSender;
import com.jalvalor.zcf.monitor.outputer.IOutputer;
import com.jalvalor.zcf.monitor.outputer.LogOutput;
import com.jalvalor.zcf.util.IntervalTimer;
import com.jalvalor.zcf.util.LogUtils;
import com.jalvalor.zcf.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

public class MonitorManager {
	private static Logger logger = Logger.getLogger(MonitorManager.class);
	private String name;
	private String outputPath;
	/**
	 * Milliseconds between output passes, never less than 1000.
	 */
	private long outputInterval;
	private boolean isDailyModeLog;
	
	/**
	 * Written by every collector thread and read by the output thread, hence a concurrent map.
	 */
	private Map<String, String> monitorStats = new ConcurrentHashMap<String, String>();
	private List<IMonitor> monitors = new ArrayList<IMonitor>();
	private List<IOutputer> outputers = new ArrayList<IOutputer>();
	/**
	 * Tab-separated header that grows at registration; start appends time.
	 */
	private StringBuffer titles = new StringBuffer();
	private List<IAlarmSender> alarmHandlers = new ArrayList<IAlarmSender>();
	/**
	 * Stays null until setAlarmInfo is called, and while null no alarms are checked.
	 */
	private List<AlarmInfo> alarmInfos;
	/**
	 * Limits how often alarms are sent for each title.
	 */
	private IntervalTimer<String> timer = new IntervalTimer<String>(300, true);
	/**
	 * Decides when a warning first seen at prepareFirstTime has lasted long enough to be sent.
	 */
	private IntervalTimer<String> intervalTimer = new IntervalTimer<String>(60, true);
	/**
	 * Warning state for each title, touched only from the output thread, so plain maps are enough.
	 */
	private Map<String, Boolean> prepareToSend = new HashMap<String, Boolean>();
	private Map<String, Long> prepareFirstTime = new HashMap<String, Long>();

	public MonitorManager(String name) {
		// Uses an empty output path and no daily log mode.
		this(name, "", false);
	}
	
	public MonitorManager(String name, boolean isDailyModeLog) {
		this(name, "", isDailyModeLog);
	}
	
	public MonitorManager(String name, String outputPath) {
		this(name, outputPath, false);
	}
	
	public MonitorManager(String name, String outputPath, boolean isDailyModeLog) {
		this.name = name;
		this.outputPath = outputPath;
		this.outputInterval = 1000L;
		this.isDailyModeLog = isDailyModeLog;
	}
	
	//把统计项注册
	public void registerMonitor(IMonitor item) {
		// Must happen before start: titles are read once here, and start spawns collector threads
		// only for monitors already in the list.
		monitors.add(item);
		for(String title : item.getStatTitles()) {
			titles.append(title + "\t");
		}
	}
	
	public void registerOutput(IOutputer item) {
		outputers.add(item);
	}
	
	public void clearOutputer() {
		outputers.clear();
	}
	
	public void start() {
		LogUtils.info(logger, "start monitoring stats, log file: {0}, titles: {1}", name + ".log", titles.toString());
		// The header ends with a time column and is handed to the default log outputer.
		titles.append("time");
		//默认生成一个输出者
		outputers.add(new LogOutput(LogUtils.createLogger(name, outputPath, false, isDailyModeLog), titles.toString()));
		// One thread per monitor, each looping forever on its own interval.
		for(final IMonitor monitor : monitors) {
			ThreadUtils.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Waits 2000 ms before the first sample; an interrupt only ends the wait
						// early.
						Thread.sleep(2000L);
					} catch (InterruptedException e1) {
					}
					
					while(true) {
						try {
							monitor.monitor(monitorStats);
							long interval = monitor.getMonitorInterval();
							// Guards against monitors whose getMonitorInterval returns 0 or less.
							interval = ((interval > 0) ? interval : IMonitor.defaultIntervalTime);
							Thread.sleep(interval);
						} catch (Exception e) {
							// A failing monitor is logged and retried after the default interval,
							// and its thread keeps running.
							LogUtils.error(logger, e, "Monitor Item error! monitor: {0}", monitor.getClass().getName());
							ThreadUtils.sleep(IMonitor.defaultIntervalTime);
						}					
					}
				}
			});
		}
		
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				while(true) {
					try {
						// Each pass runs every outputer, then the alarm checks, then sleeps. An
						// exception, such as a non-numeric stat in an alarm check, ends the pass
						// early and waits outputInterval.
						for(IOutputer outputer : outputers) {
							outputer.output(monitors, monitorStats);
						}
						checkAlarm();
						Thread.sleep(outputInterval);
					} catch (Exception e) {
						LogUtils.error(logger, e, "Monitor output error!");
						ThreadUtils.sleep(outputInterval);
					}
				}
			}
			
			private void checkAlarm() {
				// Titles are fetched from each monitor on every pass, so McfMonitor dispatcher
				// columns added later are still checked.
				for(IMonitor monitor : monitors) {
					for(String title : monitor.getStatTitles()) {
						if(alarmInfos != null) {
							for(AlarmInfo alarmInfo : alarmInfos) {
								if(title.equals(alarmInfo.getAlarmTitle())) {
									// Passes the current string value, which is null if the
									// monitor has not written it yet.
									checkMonitorWarning(alarmInfo, monitorStats.get(title));
								}
							}
						}
					}
				}
			}
		});
	}
	
	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	/**
	 * Only the number before any slash is compared, so 3/8 counts as 3. With warning 100 and alarm
	 * 500, a value of 150 marks the title pending and records the time. Later values above 100
	 * send once intervalTimer reports that time on time. A value below 100 clears pending unless
	 * the timer is already on time, and 600 sends at once. A value equal to a threshold triggers
	 * nothing, and a warning threshold of -1 turns off the warning stage.
	 */
	private void checkMonitorWarning(AlarmInfo alarmInfo, final String value) {
		String title = alarmInfo.getAlarmTitle();
		long alarmThreshold = alarmInfo.getAlarmThreshold();
		long warningThreshold = alarmInfo.getWarningThreshold();
		String level = alarmInfo.getLevel();
		if(warningThreshold != -1 && value != null) {
				if(Long.parseLong(value.split("/")[0]) < warningThreshold && MapUtils.getBoolean(prepareToSend, title, false)) {
					if(!intervalTimer.isOnTime(title, prepareFirstTime.get(title))) {
						prepareToSend.put(title, false);
						return;
					}
				} else if (Long.parseLong(value.split("/")[0]) > warningThreshold) {
					if(!MapUtils.getBoolean(prepareToSend, title, false)) {
						prepareToSend.put(title, true);
						prepareFirstTime.put(title, System.currentTimeMillis());
					} else {
						if(intervalTimer.isOnTime(title, prepareFirstTime.get(title))) {
							alarmSend(title,value,alarmThreshold,warningThreshold,level);
						}
					}
				}
				
				// The alarm threshold is checked apart from the warning outcome, so one call can
				// reach alarmSend twice; the per-title send timer decides whether each one goes
				// out.
				if(Long.parseLong(value.split("/")[0]) > alarmThreshold) {
					alarmSend(title, value, alarmThreshold, warningThreshold, level);
				} 
			} else if(value != null) {
				if(Long.parseLong(value.split("/")[0]) > alarmThreshold) {
					alarmSend(title, value, alarmThreshold, warningThreshold, level);
				}
			}
	}
	
	
	
	private void alarmSend(String title, String value, long alarmThreshold,
			long warningThreshold, String level) {
		// A send blocked by the timer leaves the warning state untouched.
		if(timer.isOnTime(title)) {
			// Resets the warning stage so the next crossing starts a new pending period.
			prepareToSend.put(title, false);
			final AlarmInfo alarm =  new AlarmInfo(title, value, alarmThreshold, warningThreshold, level);
			// Handlers run on another thread so a slow sender doesn't delay the output loop.
			ThreadUtils.execute(new Runnable() {
				@Override
				public void run() {
					for(IAlarmSender alarmHandler : alarmHandlers) {
						alarmHandler.send(alarm);
					}
				}
			});
		}
	}

	public void addAlarmHandlers(List<IAlarmSender> alarmHandlers) {
		// Replaces the handler list rather than appending to it.
		this.alarmHandlers = alarmHandlers;
	}
	
	public void setAlarmInfo(List<AlarmInfo> alarmInfos) {
		this.alarmInfos = alarmInfos;
	}

	public void setOutputInterval(long outputInterval) {
		// Clamped to a 1000 ms minimum: 500 becomes 1000, and 2000 stays 2000.
		this.outputInterval = (outputInterval >= 1000L) ? outputInterval : 1000L;
	}
}
