package com.jalvalor.zcf.main;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.executor.ICommandExecutor;
import com.jalvalor.zcf.command.executor.SimpleCommandExecutor;
import com.jalvalor.zcf.dao.redis.factory.RedisDaoFactory;
import com.jalvalor.zcf.handler.IHandler;
import com.jalvalor.zcf.monitor.IMonitor;
import com.jalvalor.zcf.monitor.MonitorManager;
import com.jalvalor.zcf.plugin.IPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Bootstrap {

	private List<IPlugin> plugins = new ArrayList<IPlugin>();
	
	private ICommandExecutor executor;
	
	private MonitorManager monitorManager;
	
	public void start() throws Exception {
		RedisDaoFactory.loadPropertiesLazy("redis.properties");
		this.executor = new SimpleCommandExecutor();
		monitorManager = new MonitorManager("stats");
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
			
		}
		
	}
	
	public static void main(String[] args) {

		
	}

}
