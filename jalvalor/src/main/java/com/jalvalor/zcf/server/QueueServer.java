/*
 * Consumes commands from one or more IQueue instances, running a fixed number of QueueWorker
 * threads for each queue, and every worker hands commands to the shared ICommandExecutor. The
 * constructors only record the queues, the thread count and a display name. start creates and
 * starts the workers, and stop stops them. The Redis-based constructors wrap each DAO's list under
 * the given key in a CommandRedisQueue.
 */
package com.jalvalor.zcf.server;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.executor.ICommandExecutor;
import com.jalvalor.zcf.command.queue.CommandRedisQueue;
import com.jalvalor.zcf.dao.redis.IRedisDao;
import com.jalvalor.zcf.dao.redis.IShardedRedisDao;
import com.jalvalor.zcf.dispatcher.QueueWorker;
import com.jalvalor.zcf.queue.IQueue;
import com.jalvalor.zcf.util.ListUtils;
import com.jalvalor.zcf.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class QueueServer implements IServer {
    private static Logger logger = Logger.getLogger(QueueServer.class);
    /**
     * Used only in log messages: "default", one DAO's getHostport text, or several of them each
     * followed by a space.
     */
    private String name;
    private boolean running;

    private List<QueueWorker<Command>> workers = new ArrayList<QueueWorker<Command>>();

    private int threadCount;
    private ICommandExecutor executor;
    private List<IQueue<Command>> cmdQueues;

    public QueueServer(int threadCount, ICommandExecutor executor, IQueue<Command> cmdQueue) {
        this.name = "default";
        init(threadCount, executor, ListUtils.toList(cmdQueue));
    }

    public QueueServer(int threadCount, ICommandExecutor executor, List<IQueue<Command>> cmdQueues) {
        this.name = "default";
        init(threadCount, executor, cmdQueues);
    }

    public QueueServer(int threadCount, ICommandExecutor executor, IRedisDao redisDao, String cmdQueueKey) {
        this.name = redisDao.getHostport().toString();
        // A single DAO gives one queue.
        IQueue<Command> cmdQueue = new CommandRedisQueue(redisDao, cmdQueueKey);
        init(threadCount, executor, ListUtils.toList(cmdQueue));
    }

    public QueueServer(int threadCount, ICommandExecutor executor, IShardedRedisDao shardedRedisDao, String cmdQueueKey) {
        List<IQueue<Command>> queues = new ArrayList<IQueue<Command>>();

        this.name = "";
        // One queue per shard DAO, all on the same key; the name lists every DAO.
        for (IRedisDao redisDao : shardedRedisDao.getAllRedisDao()) {
            this.name += redisDao.getHostport().toString() + " ";
            queues.add(new CommandRedisQueue(redisDao, cmdQueueKey));
        }
        init(threadCount, executor, queues);
    }

    private void init(int threadCount, ICommandExecutor executor, List<IQueue<Command>> cmdQueues) {
        this.threadCount = threadCount;
        this.executor = executor;
        this.cmdQueues = cmdQueues;
    }

    public void start() {
        LogUtils.info(logger, "start RedisQueueServer: [{0}]", name);
        // threadCount workers per queue: 3 shards and 4 threads start 12 workers. With 0 threads
        // or no queues, no worker starts, yet running still becomes true.
        for (IQueue<Command> cmdQueue : cmdQueues) {
            for (int i = 0; i < threadCount; i++) {
                QueueWorker<Command> fetchCommandWorker = new QueueWorker<Command>(executor, cmdQueue, false);
                fetchCommandWorker.start();
                workers.add(fetchCommandWorker);
            }
        }
        running = true;
        LogUtils.info(logger, "successfully start RedisQueueServer: [{0}]", name);
    }

    public void stop() {
        LogUtils.info(logger, "stop RedisQueueServer: [{0}]", name);
        for (QueueWorker<Command> worker : workers) {
            // Each worker is asked to stop, in the order it was started.
            worker.stop();
        }
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

}
