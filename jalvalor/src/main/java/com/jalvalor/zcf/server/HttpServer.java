/*
 * Exposes the command executor over HTTP. Each request becomes a Command whose action is the path
 * without its leading slash. Its parameters come from the query string and then a form-encoded
 * body. The reply is the JSON of the Response from executeWithResponse. Every reply written is 200
 * OK, including for commands that were filtered or failed.
 */
package com.jalvalor.zcf.server;

import com.jalvalor.zcf.command.Command;
import com.jalvalor.zcf.command.Response;
import com.jalvalor.zcf.command.executor.ICommandExecutor;
import com.jalvalor.zcf.util.LogUtils;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;

/**
 * HTTP 命令服务: 路径为命令动作, URL 与表单参数为命令参数, 返回处理结果的 JSON
 */
public class HttpServer extends AbstractNettyServer {
    private static final Logger logger = Logger.getLogger(HttpServer.class);

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private ICommandExecutor executor;

    public HttpServer(String host, int port, ICommandExecutor executor) {
        super(host, port);
        this.executor = executor;
        addChannelHandler(new CommandRequestHandler());
    }

    private class CommandRequestHandler extends SimpleChannelUpstreamHandler {

        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
            // The cast needs a complete HttpRequest from earlier pipeline handlers; e.g.
            // "/j2_echo?p=1" gives action j2_echo with p set to 1.
            HttpRequest request = (HttpRequest) e.getMessage();
            QueryStringDecoder uri = new QueryStringDecoder(request.getUri(), UTF8);
            Command cmd = new Command(uri.getPath().substring(1));
            setParams(cmd, uri.getParameters());
            if (request.getContent().readable()) {
                // Prefixing "?" makes QueryStringDecoder read the body as a query string; body
                // values are set after URL ones, so a name in both keeps the body's value.
                setParams(cmd, new QueryStringDecoder("?" + request.getContent().toString(UTF8), UTF8).getParameters());
            }
            Response response = executor.executeWithResponse(cmd);
            ChannelBuffer content = ChannelBuffers.copiedBuffer(response.toJSON(), UTF8);

            HttpResponse httpResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            httpResponse.headers().set(HttpHeaders.Names.CONTENT_TYPE, "application/json; charset=UTF-8");
            // Content-Length lets keep-alive clients find the end of the body; other connections
            // close once the write completes.
            HttpHeaders.setContentLength(httpResponse, content.readableBytes());
            httpResponse.setContent(content);
            ChannelFuture future = e.getChannel().write(httpResponse);
            if (!HttpHeaders.isKeepAlive(request)) {
                future.addListener(ChannelFutureListener.CLOSE);
            }
        }

        private void setParams(Command cmd, Map<String, List<String>> params) {
            for (Map.Entry<String, List<String>> param : params.entrySet()) {
                // Only the first value of a repeated name is kept, e.g. p=1&p=2 gives 1.
                cmd.setParam(param.getKey(), param.getValue().get(0));
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
            // Any error while handling the request, including a failed cast, is logged and closes
            // the connection with no reply written.
            LogUtils.error(logger, e.getCause(), "HttpServer request error");
            e.getChannel().close();
        }
    }
}
