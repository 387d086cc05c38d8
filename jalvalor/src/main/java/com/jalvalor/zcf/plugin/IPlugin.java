/*
 * Plugin hooks that return a data-source init flag, two string-keyed command handler maps, a
 * monitor list and an alarm info list.
 */
package com.jalvalor.zcf.plugin;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.handler.IHandler;
import com.jalvalor.zcf.monitor.IMonitor;
import com.jalvalor.zcf.monitor.alarm.AlarmInfo;

import java.util.List;
import java.util.Map;

public interface IPlugin {

    public boolean initDataSource();

    public Map<String, IHandler<Command>> initHandlers();

    public Map<String, IHandler<Command>> initRegexHandlers();

    public List<IMonitor> initMonitors();

    public List<AlarmInfo> initAlarmInfos();

}
