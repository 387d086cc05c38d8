/*
 * Supplies a fixed setup through the IPlugin hooks. The data source step reports success without
 * doing any work. Two handlers are keyed by the action names "test" and "monitor". No regex
 * handlers or alarm infos are given, and JVM and Mcf monitors are listed. Every call builds fresh
 * instances, so calling a hook twice yields separate handler and monitor objects.
 */
package com.jalvalor.test;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.handler.IHandler;
import com.jalvalor.zcf.handler.MonitorHandler;
import com.jalvalor.zcf.monitor.IMonitor;
import com.jalvalor.zcf.monitor.JvmMonitor;
import com.jalvalor.zcf.monitor.McfMonitor;
import com.jalvalor.zcf.monitor.alarm.AlarmInfo;
import com.jalvalor.zcf.plugin.IPlugin;
import com.jalvalor.zcf.util.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 示例插件: test 交给 GroupHandler, monitor 交给 MonitorHandler
 */
public class TestPlugin implements IPlugin
{

    @Override
    public boolean initDataSource() {
        return true;
    }

    @Override
    public Map<String, IHandler<Command>> initHandlers() {
        Map<String, IHandler<Command>> handlers = new HashMap<String, IHandler<Command>>();
        handlers.put("test", new GroupHandler());
        handlers.put("monitor", new MonitorHandler());
        return handlers;
    }

    @Override
    public Map<String, IHandler<Command>> initRegexHandlers() {
        return new HashMap<String, IHandler<Command>>();
    }

    @Override
    public List<IMonitor> initMonitors() {
        return ListUtils.<IMonitor>toList(new JvmMonitor(), new McfMonitor());
    }

    @Override
    public List<AlarmInfo> initAlarmInfos() {
        return new ArrayList<AlarmInfo>();
    }
}
