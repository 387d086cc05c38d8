/*
 * Base for Netty 3 HTTP servers. start builds an NIO server bootstrap, binds host and port, and
 * puts the bound channel in a group that also gathers every accepted connection. Each connection
 * gets a pipeline with an optional shared thread-pool stage, an HTTP request decoder and response
 * encoder, and then the handlers registered through addChannelHandler. stop closes everything in
 * the group and then releases the I/O and worker thread pools. It depends on the state that a
 * successful start sets up.
 */
package com.jalvalor.zcf.server;

import com.jalvalor.zcf.util.LogUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.ServerSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;

public abstract class AbstractNettyServer implements IServer {
    private static final Logger logger = Logger.getLogger(AbstractNettyServer.class);
    // Netty Channel
    protected ServerSocketChannelFactory channelFactory;
    // Channel cache
    protected DefaultChannelGroup allChannels;
    // Running state
    protected boolean running;
    // Server configuration
    protected int corePoolSize;// 默认不启用
    protected long maxTotalMemorySize;
    protected long maxChannelMemorySize;
    protected int port;
    protected String host;
    // 所有连接共用的业务线程池 (corePoolSize 不为 0 时)
    private ExecutionHandler executionHandler;

    // Custom filters
    private List<ChannelHandler> handlers = new ArrayList<ChannelHandler>();

    public AbstractNettyServer(int port) {
        this.port = port;
        // Without an explicit host the server binds to the loopback name.
        this.host = "localhost";
    }

    public AbstractNettyServer(String host, int port) {
        this.port = port;
        this.host = host;
    }

    public void start() {
        LogUtils.info(logger, "starting server, port: {0}", port);
        // Two cached pools: one for accepting connections and one for the NIO worker threads.
        channelFactory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(),
                Executors.newCachedThreadPool());
        ServerBootstrap bootstrap = new ServerBootstrap(channelFactory);
        // Built once and shared by all connections; OrderedMemoryAwareThreadPoolExecutor keeps the
        // events of any one channel in order.
        if (corePoolSize != 0) {
            executionHandler = new ExecutionHandler(new OrderedMemoryAwareThreadPoolExecutor(
                    corePoolSize, maxChannelMemorySize, maxTotalMemorySize));
        }

        bootstrap.setPipelineFactory(new ServerPipelineFactory());
        // Sizes in bytes: 8192 for sending and 2048 for receiving.
        bootstrap.setOption("sendBufferSize", 1024 * 8);
        bootstrap.setOption("receiveBufferSize", 1024 * 2);

        // Bind and start to accept incoming connections.
        Channel httpChanel;
        try {
            // bind throws ChannelException when the address cannot be bound.
            httpChanel = bootstrap.bind(new InetSocketAddress(host, port));
        } catch (ChannelException e) {
            // 绑定失败时结束 I/O 线程, 错误交给调用者
            channelFactory.releaseExternalResources();
            throw e;
        }
        // The group is created only after a successful bind, so a failed start leaves it unset.
        allChannels = new DefaultChannelGroup("defaultChannelGroup");
        allChannels.add(httpChanel);
        running = true;
        LogUtils.info(logger, "{0} started, listen to 'localhost:{1}:{2}'", getClass().getSimpleName(), host, port);
    }

    public void stop() {
        LogUtils.info(logger, "shutting down server, port: {0}", port);
        // Requires a prior successful start, because allChannels and channelFactory are only set
        // there.
        ChannelGroupFuture future = allChannels.close();
        future.awaitUninterruptibly();
        // awaitUninterruptibly waits for every close even if the thread is interrupted; any
        // channel that failed to close makes stop throw.
        if (!future.isCompleteSuccess()) {
            throw new RuntimeException("failure to complete closing all network channels");
        }
        // Released only after the channels are closed, because these pools drive the channels'
        // I/O.
        channelFactory.releaseExternalResources();
        if (executionHandler != null) {
            executionHandler.releaseExternalResources();
        }
        running = false;
        LogUtils.info(logger, "successfully shutdown server, port: {0}", port);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The handler list is read each time a pipeline is built, so a handler added after start
     * applies to later connections. The same instance is placed in every connection's pipeline.
     */
    public void addChannelHandler(ChannelHandler handler) {
        this.handlers.add(handler);
    }

    /**
     * Netty calls this once for each accepted connection.
     */
    private class ServerPipelineFactory implements ChannelPipelineFactory {
        public ChannelPipeline getPipeline() throws Exception {
            ChannelPipeline pipeline = null;
            // Putting the execution handler first hands every later stage, decoding included, to
            // the pool threads.
            if (executionHandler != null) {
                pipeline = Channels.pipeline(executionHandler);
            } else {
                pipeline = Channels.pipeline();
            }

            pipeline.addLast("channelGroup", new SimpleChannelUpstreamHandler() {
                @Override
                public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
                    // Registers each accepted connection so that stop can close it.
                    allChannels.add(e.getChannel());
                    super.channelOpen(ctx, e);
                }
            });
            // Limits in bytes: 40960 for the initial line, and 81920 for the headers and for each
            // chunk.
            pipeline.addLast("decoder", new HttpRequestDecoder(1024 * 40, 1024 * 80, 1024 * 80));
            pipeline.addLast("encoder", new HttpResponseEncoder());
            for (ChannelHandler handler : handlers) {
                // The handler's simple class name becomes its pipeline name, so each added handler
                // must be of a distinct class.
                pipeline.addLast(handler.getClass().getSimpleName(), handler);
            }
            return pipeline;
        }
    }

    /**
     * These settings are read by start, so they take effect only on the next start.
     */
    public void setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
    }

    public void setMaxTotalMemorySize(long maxTotalMemorySize) {
        this.maxTotalMemorySize = maxTotalMemorySize;
    }

    public void setMaxChannelMemorySize(long maxChannelMemorySize) {
        this.maxChannelMemorySize = maxChannelMemorySize;
    }

}
