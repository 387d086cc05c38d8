/*
 * Starts the server process: main creates each plug-in named on the command line, and start
 * gathers from every plug-in, in list order, its data source, command handlers, monitors and alarm
 * settings. Exact and regex handlers go into one command executor, which the HTTP server uses to
 * dispatch requests. Monitors and alarms go to a shared monitor manager, which is started after
 * the server. start expects every plug-in to be added beforehand.
 */
package com.jalvalor.zcf.main;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.executor.ICommandExecutor;
import com.jalvalor.zcf.command.executor.SimpleCommandExecutor;
import com.jalvalor.zcf.dao.redis.factory.RedisDaoFactory;
import com.jalvalor.zcf.handler.IHandler;
import com.jalvalor.zcf.monitor.IMonitor;
import com.jalvalor.zcf.monitor.MonitorManager;
import com.jalvalor.zcf.monitor.ZMonitor;
import com.jalvalor.zcf.monitor.alarm.AlarmInfo;
import com.jalvalor.zcf.plugin.IPlugin;
import com.jalvalor.zcf.server.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Bootstrap {

	/**
	 * Filled by main before start runs; start reads it once.
	 */
	private List<IPlugin> plugins = new ArrayList<IPlugin>();
	
	private ICommandExecutor executor;
	
	private MonitorManager monitorManager;
	
	public void start() throws Exception {
		RedisDaoFactory.loadPropertiesLazy("redis.properties");
		this.executor = new SimpleCommandExecutor();
		monitorManager = new MonitorManager("stats");
		List<AlarmInfo> alarmInfos = new ArrayList<AlarmInfo>();
		for(IPlugin plugin : this.plugins) {
			plugin.initDataSource();
			//Initialize handler plug-in configuration
			Map<String,IHandler<Command>> handlers = plugin.initHandlers();
			for(String action : handlers.keySet()) {
				this.executor.registerHandler(action, handlers.get(action));
			}
			handlers = plugin.initRegexHandlers();
			for(String action : handlers.keySet()) {
				this.executor.registerRegexHandler(action, handlers.get(action));
			}
			List<IMonitor> monitors = plugin.initMonitors();
			for(IMonitor monitor : monitors) {
				monitorManager.registerMonitor(monitor);
			}
			alarmInfos.addAll(plugin.initAlarmInfos());
		}
		monitorManager.setAlarmInfo(alarmInfos);
		new HttpServer(System.getProperty("http.host", "127.0.0.1"), Integer.getInteger("http.port", 8889), this.executor).start();
		monitorManager.start();
		ZMonitor.start();
	}
	
	/**
	 * @param args plug-in class names
	 */
	public static void main(String[] args) throws Exception {
		Bootstrap bootstrap = new Bootstrap();
		for (String pluginClass : args) {
			// Each class must implement IPlugin and have a public no-argument constructor, or
			// newInstance or the cast throws and startup stops.
			bootstrap.plugins.add((IPlugin) Class.forName(pluginClass).newInstance());
		}
		bootstrap.start();
	}

}
