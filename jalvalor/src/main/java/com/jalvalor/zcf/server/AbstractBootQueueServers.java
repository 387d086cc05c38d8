/*
 * Template for starting a set of queue-consuming servers. start runs individualStart, before, the
 * build loop, after and individualAfter, in that order. For each queue DAO and each server
 * parameter bean, the loop builds a queue, wraps it in a server, starts the server and records it.
 */
package com.jalvalor.zcf.server;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.queue.IQueue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractBootQueueServers<D, T> {

    protected Logger logger = Logger.getLogger(AbstractBootQueueServers.class);

    /**
     * Servers that have started, in start order.
     */
    protected List<IServer> queueServers = new ArrayList<IServer>();

    public void start() {
        individualStart();

        before();
        {
            List<D> queueDaos = getQueueDaos();
            for (D queueDao : queueDaos) {
                // The bean list is fetched again for each DAO, so 2 DAOs and 3 beans start 6
                // servers.
                List<T> beanlist = getServerParamBeans();
                for (T bean : beanlist) {
                    IQueue<Command> queue = buildQueue(queueDao, bean);
                    IServer queueServer = buildServer(bean, queue);

                    // If a start throws, the loop ends there and servers started earlier stay in
                    // the list.
                    queueServer.start();
                    queueServers.add(queueServer);
                }
            }
        }
        after();

        individualAfter();
    }

    protected abstract void before();

    protected abstract IQueue<Command> buildQueue(D queueDao, T bean);

    protected abstract IServer buildServer(T bean, IQueue<Command> queue);

    protected abstract List<D> getQueueDaos();

    protected abstract void after();

    protected abstract String getServerName();

    protected abstract List<T> getServerParamBeans();

    protected void individualAfter() {
    }

    protected void individualStart() {
    }

}
