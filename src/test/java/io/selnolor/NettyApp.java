/*
 * A minimal Netty 3 HTTP server for agent tests. Each connection's pipeline decodes and aggregates
 * a request, hands it to messageReceived, and encodes the responses that answer writes. Depending
 * on words in the URI, a request is answered in place, from a second thread after 500 ms, or
 * through exceptionCaught with a 500. Once bound it prints "ready", which the tests wait for.
 */
package io.selnolor;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

/**
 * A Netty 3 HTTP server: java NettyApp port. It answers each request with its method, URI and body;
 * ?later answers from another thread a moment later, ?fail throws and is answered with a 500.
 */
public class NettyApp extends SimpleChannelHandler {
    private static void answer(Channel channel, HttpResponseStatus status, String body) {
        DefaultHttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Content-Length, counted in UTF-8 bytes, lets keep-alive clients find the end of the
        // body. The channel is not closed here, so further requests can follow on it.
        response.headers().set("Content-Length", bytes.length);
        response.setContent(ChannelBuffers.wrappedBuffer(bytes));
        channel.write(response);
    }

    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        final HttpRequest request = (HttpRequest) e.getMessage();
        final Channel channel = e.getChannel();
        System.out.println("netty ran for " + request.getUri());
        // This is checked before the body is built. The throw reaches exceptionCaught, which
        // answers "failed" with status 500.
        if (request.getUri().contains("fail")) {
            throw new IllegalStateException("failed on purpose");
        }
        final String body = request.getMethod() + " " + request.getUri() + " "
                + request.getContent().toString(StandardCharsets.UTF_8);
        if (!request.getUri().contains("later")) {
            answer(channel, HttpResponseStatus.OK, body);
            return;
        }
        // The worker thread returns at once, so the I/O thread is free for other channels while
        // this one waits 500 ms. The response is then written from this new thread.
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
                answer(channel, HttpResponseStatus.OK, body);
            }
        }.start();
    }

    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        answer(e.getChannel(), HttpResponseStatus.INTERNAL_SERVER_ERROR, "failed");
    }

    public static void main(String[] args) throws Exception {
        ServerBootstrap bootstrap = new ServerBootstrap(
                new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            public ChannelPipeline getPipeline() {
                // Each channel gets its own pipeline and handler. The aggregator joins chunked
                // bodies of up to 65536 bytes, so messageReceived sees one full HttpRequest with
                // its content.
                return Channels.pipeline(new HttpRequestDecoder(), new HttpChunkAggregator(65536),
                        new HttpResponseEncoder(), new NettyApp());
            }
        });
        bootstrap.bind(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])));
        System.out.println("ready");
    }
}
