/*
 * Serves a small subset of the memcached text protocol over Netty 3. A FrameDecoder parses each
 * command, calls the subclass's onSet or onGet, and returns the finished reply bytes as its
 * decoded message, which the next handler writes back. start builds the channel factory, binds the
 * port and tracks every channel in a group. stop closes that group, waits, then frees the
 * factory's thread pools, so stop needs a prior start.
 */
package com.jalvalor.zcf.server;

import com.jalvalor.zcf.util.LogUtils;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * memcached 文本协议服务: set 交给 onSet, get 交给 onGet, 并应答 version
 */
public abstract class AbstractMemcachedServer {
    private static final Logger logger = Logger.getLogger(AbstractMemcachedServer.class);

    private static final Charset CHARSET = Charset.forName("UTF-8");

    private int port;

    private NioServerSocketChannelFactory channelFactory;

    private DefaultChannelGroup allChannels;

    private boolean running;

    public AbstractMemcachedServer(int port) {
        this.port = port;
    }

    /**
     * @return 是否保存成功
     */
    protected abstract boolean onSet(String key, byte[] datablock);

    /**
     * @return null 表示未命中
     */
    protected abstract byte[] onGet(String key);

    public void start() {
        LogUtils.info(logger, "starting memcached server, port: {0}", port);
        channelFactory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
        ServerBootstrap bootstrap = new ServerBootstrap(channelFactory);
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            public ChannelPipeline getPipeline() throws Exception {
                return Channels.pipeline(new MemcachedDecoder(), new SimpleChannelUpstreamHandler() {
                    @Override
                    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
                        // Every accepted connection joins the group so stop can close it together
                        // with the listening channel.
                        allChannels.add(e.getChannel());
                    }

                    @Override
                    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
                        // The message is already the encoded reply built by MemcachedDecoder.
                        e.getChannel().write(e.getMessage());
                    }

                    @Override
                    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
                        // A parse error, such as a non-numeric byte count in set, ends up here and
                        // closes only that connection.
                        LogUtils.error(logger, e.getCause(), "memcached server error");
                        e.getChannel().close();
                    }
                });
            }
        });
        // The group must exist before bind, because channelOpen adds to it as soon as a client
        // connects.
        allChannels = new DefaultChannelGroup("memcachedChannelGroup");
        allChannels.add(bootstrap.bind(new InetSocketAddress(port)));
        running = true;
        LogUtils.info(logger, "{0} started, port: {1}", getClass().getSimpleName(), port);
    }

    public void stop() {
        LogUtils.info(logger, "shutting down memcached server, port: {0}", port);
        allChannels.close().awaitUninterruptibly();
        channelFactory.releaseExternalResources();
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * 按行读取命令, set 命令再读取数据块, 解码结果即应答
     */
    private class MemcachedDecoder extends FrameDecoder {

        @Override
        protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
            int eol = buffer.indexOf(buffer.readerIndex(), buffer.writerIndex(), (byte) '\n');
            if (eol < 0) {
                // Returning null tells FrameDecoder to wait for more bytes; it keeps calling
                // decode while results come out, so several pipelined commands in one read each
                // get a reply.
                return null;
            }
            // trim drops the '\r' before '\n'; the line is split on runs of spaces, so "get  a b"
            // gives [get, a, b].
            String[] parts = buffer.toString(buffer.readerIndex(), eol - buffer.readerIndex(), CHARSET).trim().split(" +");
            if ("set".equals(parts[0]) && parts.length >= 5) {
                // parts[4] is the data block length and parts[1] the key; flags and expiry in
                // parts[2] and parts[3] are not used.
                int length = Integer.parseInt(parts[4]);
                // Waits until the line, the block and its two-byte terminator have all arrived:
                // with eol at 20 and length 5, writerIndex must reach 28.
                if (buffer.writerIndex() < eol + 1 + length + 2) {
                    return null;
                }
                byte[] datablock = new byte[length];
                buffer.getBytes(eol + 1, datablock);
                buffer.readerIndex(eol + 1 + length + 2);
                return reply(onSet(parts[1], datablock) ? "STORED\r\n" : "NOT_STORED\r\n");
            }
            // Every other command uses only its line, consumed here; set lines with fewer than
            // five words fall through to ERROR.
            buffer.readerIndex(eol + 1);
            if ("get".equals(parts[0]) && parts.length > 1) {
                ChannelBuffer reply = ChannelBuffers.dynamicBuffer();
                // Missed keys are left out, hit values are sent with flags 0, and END follows even
                // when nothing hit.
                for (int i = 1; i < parts.length; i++) {
                    byte[] value = onGet(parts[i]);
                    if (value != null) {
                        reply.writeBytes(("VALUE " + parts[i] + " 0 " + value.length + "\r\n").getBytes(CHARSET));
                        reply.writeBytes(value);
                        reply.writeBytes("\r\n".getBytes(CHARSET));
                    }
                }
                reply.writeBytes("END\r\n".getBytes(CHARSET));
                return reply;
            }
            if ("version".equals(parts[0])) {
                return reply("VERSION 1.0\r\n");
            }
            return reply("ERROR\r\n");
        }

        private ChannelBuffer reply(String line) {
            return ChannelBuffers.copiedBuffer(line, CHARSET);
        }
    }
}
