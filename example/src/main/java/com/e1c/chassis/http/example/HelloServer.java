/*
 * Starts an HTTP server on localhost that answers every request under /hello with one plain text
 * line naming the endpoint's root path and the negotiated locale. main builds the server with one
 * plain connector and a handler supplier for the HttpEndpoint class, activates the /hello endpoint
 * and then blocks for good, while a shutdown hook stops the server when the JVM exits. The
 * dispatcher calls the supplier for each routed request, so each request gets a fresh
 * HelloHandler, which reads the endpoint and locale that the dispatcher put on the channel.
 */
package com.e1c.chassis.http.example;

import com.e1c.chassis.http.ContentNegotiationContext;
import com.e1c.chassis.http.HttpEndpoint;
import com.e1c.chassis.http.INettyHttpServer;
import com.e1c.chassis.http.INettyHttpServerBuilderFactory;
import com.e1c.chassis.http.UrlPath;
import com.e1c.chassis.http.servers.NettyHttpServerBuilderFactory;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Serves /hello on localhost, answering with the endpoint's root path and the negotiated locale.
 */
public final class HelloServer
{
	public static void main(String[] args) throws InterruptedException
	{
		// A non-numeric argument fails here with NumberFormatException before anything starts.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		INettyHttpServerBuilderFactory factory = new NettyHttpServerBuilderFactory();
		INettyHttpServer server = factory.serverBuilder()
				.addConnectorSpec(factory.connectorSpecBuilder().host("localhost").port(port).build())
				.endpointClassHandlers(HttpEndpoint.class, () -> List.of(new HelloHandler()))
				.build();
		// join makes the hook wait until the connections are closed and the thread groups have
		// stopped, so the JVM does not exit halfway through shutdown.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> server.shutdown().join()));
		server.activateEndpoint(HttpEndpoint.create(UrlPath.ofEncodedPath("/hello")));
		System.out.println("Serving http://localhost:" + port + "/hello");
		// A thread joining itself never returns, which keeps main alive while the server's threads
		// do the work.
		Thread.currentThread().join();
	}

	private static final class HelloHandler
		extends SimpleChannelInboundHandler<FullHttpRequest>
	{
		/**
		 * SimpleChannelInboundHandler releases the request once this method returns, so the
		 * handler only reads it.
		 */
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request)
		{
			String body = "endpoint " + HttpEndpoint.get(ctx.channel()).getRootPath().get()
					+ ", locale " + ContentNegotiationContext.get(ctx.channel()).getLocale().toLanguageTag() + "\n";
			FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
					Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
			response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
			// Content-Length lets the client find the end of the body on a kept-alive connection.
			HttpUtil.setContentLength(response, response.content().readableBytes());
			ctx.writeAndFlush(response);
		}
	}
}
