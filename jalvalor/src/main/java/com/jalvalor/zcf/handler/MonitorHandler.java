/*
 * Command handler that answers a monitor request with ZMonitor's values and lets start and stop
 * commands switch a static flag and every registered QueueServer. start and stop print the
 * command's JSON, set the flag, and reply with its new value under "result". start starts only
 * servers that are not running, and stop stops only servers that are running. Servers register
 * through addQueueServer into a static set shared by all instances.
 */
package com.jalvalor.zcf.handler;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.Response;
import com.jalvalor.zcf.command.handler.MultiCommandHandler;
import com.jalvalor.zcf.monitor.ZMonitor;
import com.jalvalor.zcf.server.QueueServer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 对zmonitor提供支持
 */
public class MonitorHandler extends MultiCommandHandler {

    public static AtomicBoolean flag = new AtomicBoolean(true);

    /**
     * A copy-on-write set ignores repeated registration of an equal server and lets start and stop
     * iterate a snapshot while other threads register.
     */
    private static final Set<QueueServer> queueServerList = new CopyOnWriteArraySet<QueueServer>();

    public void monitor(Command cmd) {

        Response response = new Response();

        response.addValue("result", ZMonitor.getValues());

        cmd.setResponse(response);
    }

    public void start(Command cmd) {

        System.out.println(cmd.toJSON());

        Response response = new Response();

        flag.set(true);

        response.addValue("result", flag.get());

        startQueueServer();

        cmd.setResponse(response);
    }

    public void stop(Command cmd) {

        System.out.println(cmd.toJSON());

        Response response = new Response();

        flag.set(false);

        response.addValue("result", flag.get());

        stopQueueServer();

        cmd.setResponse(response);
    }

    private void startQueueServer(){
        for(QueueServer queueServer : queueServerList){
            if(! queueServer.isRunning()){
                queueServer.start();
            }
        }
    }

    private void stopQueueServer(){
        for(QueueServer queueServer : queueServerList){
            if(queueServer.isRunning()){
                queueServer.stop();
            }
        }
    }

    public static void addQueueServer(QueueServer queueServer){
        queueServerList.add(queueServer);
    }
}
