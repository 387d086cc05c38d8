/*
 * Contract for writing one round of monitor statistics, keyed by stat title.
 */
package com.jalvalor.zcf.monitor.outputer;

import com.jalvalor.zcf.monitor.IMonitor;

import java.util.List;
import java.util.Map;

public interface IOutputer {
	void output(List<IMonitor> monitors, Map<String, String> monitorStats);
}
