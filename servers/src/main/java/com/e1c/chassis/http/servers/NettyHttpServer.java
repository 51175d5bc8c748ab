/*
 * Runs the HTTP server: listeners and connections share one channel group, accepting and I/O
 * happen on Netty event loop groups, and endpoint handlers run on an optional separate executor
 * group. listen binds each connector port, and initConnection builds every accepted connection's
 * pipeline, ending in an HttpDispatcher and the shared error handler. The dispatcher calls back
 * into findEndpoint, getEndpointClassHandlers, getSupportedLocales and getHandlerGroup from I/O
 * threads, so the endpoint and handler maps are concurrent and endpoint changes are serialized by
 * synchronized methods. shutdown closes all channels and then stops the groups in order.
 */
package com.e1c.chassis.http.servers;

import com.e1c.chassis.http.HttpEndpoint;
import com.e1c.chassis.http.IErrorResponseCustomizer;
import com.e1c.chassis.http.INettyHttpServerBuilderFactory.INettyHttpServerConnectorSpec;
import com.e1c.chassis.http.IReconfigurableNettyHttpServer;
import com.e1c.chassis.http.NettyHttpServerEnvironment;
import com.e1c.chassis.http.NettyHttpServerException;
import com.e1c.chassis.http.PathAlreadyInUseException;
import com.e1c.chassis.http.UrlPath;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The running server: its listeners, thread groups, active endpoints and endpoint class handlers.
 */
@ThreadSafe
final class NettyHttpServer
	implements IReconfigurableNettyHttpServer
{
	private static final Logger LOGGER = LoggerFactory.getLogger(NettyHttpServer.class);

	/**
	 * Aggregated request bodies may reach 1024 * 1024 = 1,048,576 bytes.
	 */
	private static final int MAX_CONTENT_LENGTH = 1024 * 1024;

	/**
	 * Long enough for the groups to hand each other the removal of the handlers of a closed connection.
	 */
	private static final int SHUTDOWN_QUIET_PERIOD_MILLIS = 100;

	/**
	 * Upper bound in milliseconds that each group gets to stop.
	 */
	private static final int SHUTDOWN_TIMEOUT_MILLIS = 15_000;

	/**
	 * Keyed by root path; written under the object lock and read without it by findEndpoint.
	 */
	private final Map<UrlPath, HttpEndpoint> endpoints = new ConcurrentHashMap<>();
	/**
	 * A concurrent copy, so later changes to the builder's map do not reach the server, and
	 * runtime start and stop calls are seen by the I/O threads.
	 */
	private final Map<Class<? extends HttpEndpoint>, Supplier<List<ChannelHandler>>> endpointClassHandlers;
	/**
	 * Read once at construction; later configuration changes do not apply to this server.
	 */
	private final List<Locale> supportedLocales = HttpDispatcher.NegotiationContext.supportedLocales();
	private final boolean detailedErrorResponseEnabled;
	private final IErrorResponseCustomizer errorResponseCustomizer;
	/**
	 * Holds the listener channels and the accepted connections, so one close ends them all;
	 * Netty's channel group drops each channel as it closes.
	 */
	private final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
	private final EventLoopGroup ioGroup;
	private final EventLoopGroup acceptorGroup;
	private final EventExecutorGroup handlerGroup;

	NettyHttpServer(int acceptorThreads, int ioThreads, int handlerThreads, boolean detailedErrorResponseEnabled,
			IErrorResponseCustomizer errorResponseCustomizer,
			Map<Class<? extends HttpEndpoint>, Supplier<List<ChannelHandler>>> endpointClassHandlers)
	{
		this.detailedErrorResponseEnabled = detailedErrorResponseEnabled;
		this.errorResponseCustomizer = errorResponseCustomizer;
		this.endpointClassHandlers = new ConcurrentHashMap<>(endpointClassHandlers);
		ioGroup = new NioEventLoopGroup(ioThreads);
		// A negative acceptor count shares the I/O group, which then both accepts and serves; zero
		// counts leave the thread number to Netty's default.
		acceptorGroup = acceptorThreads < 0 ? ioGroup : new NioEventLoopGroup(acceptorThreads);
		// Only a positive count gives endpoint handlers their own threads.
		handlerGroup = handlerThreads > 0 ? new DefaultEventExecutorGroup(handlerThreads) : null;
	}

	@Override
	public synchronized <E extends HttpEndpoint> void activateEndpoint(E endpoint)
	{
		if (endpoint == null)
		{
			throw new IllegalArgumentException("Endpoint must not be null.");
		}

		HttpEndpoint active = endpoints.get(endpoint.getRootPath());

		if (active != null)
		{
			throw new PathAlreadyInUseException(active, "Path " + endpoint.getRootPath().get() + " is already in use.");
		}

		// The hook runs before the endpoint becomes visible, so an exception from it leaves the
		// endpoint inactive.
		endpoint.beforeActivation();
		endpoints.put(endpoint.getRootPath(), endpoint);
	}

	@Override
	public synchronized <E extends HttpEndpoint> void deactivateEndpoint(E endpoint)
	{
		// Removing with the value succeeds only for the endpoint actually mapped to its root, so
		// another endpoint with the same root is refused; a null endpoint shows as null in the
		// message.
		if (endpoint == null || !endpoints.remove(endpoint.getRootPath(), endpoint))
		{
			throw new IllegalArgumentException("Endpoint is not active on the server: " + endpoint);
		}

		endpoint.afterDeactivation();
	}

	@Override
	public synchronized void deactivateEndpoint(UrlPath path)
	{
		if (path == null)
		{
			throw new IllegalArgumentException("Path must not be null.");
		}

		// An inactive path is ignored; the nested call re-enters the lock this thread already
		// holds.
		HttpEndpoint endpoint = endpoints.get(path);

		if (endpoint != null)
		{
			deactivateEndpoint(endpoint);
		}
	}

	@Override
	public void startEndpointClassSupport(Class<? extends HttpEndpoint> endpointClass, Supplier<List<ChannelHandler>> handlersSupplier)
	{
		// Applies from the next dispatched request; handlers already in a pipeline stay until that
		// request replaces them.
		endpointClassHandlers.put(endpointClass, handlersSupplier);
	}

	@Override
	public void stopEndpointClassSupport(Class<? extends HttpEndpoint> endpointClass)
	{
		endpointClassHandlers.remove(endpointClass);
	}

	/**
	 * The handler group stops after the I/O groups, which hand it the removal of the endpoint handlers of the closed
	 * connections.
	 */
	@Override
	public CompletableFuture<Void> shutdown()
	{
		// completion ignores failures, so every stage runs even if a close or stop fails, and the
		// returned future never completes exceptionally.
		return completion(channels.close()).thenCompose(closed -> shutdownGracefully(acceptorGroup, ioGroup))
				.thenCompose(stopped -> shutdownGracefully(handlerGroup));
	}

	private static CompletableFuture<Void> shutdownGracefully(EventExecutorGroup... groups)
	{
		// Dropping nulls removes an absent handler group, and distinct removes the acceptor group
		// when it is the I/O group, so no group is stopped twice; with no groups left, allOf is
		// already complete.
		return CompletableFuture.allOf(Stream.of(groups)
				.filter(Objects::nonNull)
				.distinct()
				.map(group -> completion(group.shutdownGracefully(SHUTDOWN_QUIET_PERIOD_MILLIS, SHUTDOWN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)))
				.toArray(CompletableFuture[]::new));
	}

	/**
	 * The active endpoint with the longest root path that the path starts with, or null.
	 */
	HttpEndpoint findEndpoint(UrlPath path)
	{
		// Example: with roots /api and /api/v1, the path /api/v1/x starts with both, and the
		// 7-character root wins over the 4-character one.
		return endpoints.values().stream()
				.filter(endpoint -> path.startsWith(endpoint.getRootPath()))
				.max(Comparator.comparingInt(endpoint -> endpoint.getRootPath().get().length()))
				.orElse(null);
	}

	Supplier<List<ChannelHandler>> getEndpointClassHandlers(Class<? extends HttpEndpoint> endpointClass)
	{
		return endpointClassHandlers.get(endpointClass);
	}

	List<Locale> getSupportedLocales()
	{
		return supportedLocales;
	}

	/**
	 * Null where the endpoint handlers run on the I/O threads.
	 */
	EventExecutorGroup getHandlerGroup()
	{
		return handlerGroup;
	}

	void listen(INettyHttpServerConnectorSpec connectorSpec)
	{
		// The plain and the TLS listener are tried in turn, and a zero port skips its listener.
		listen(connectorSpec.getHost(), connectorSpec.getPort(), null, null);
		listen(connectorSpec.getHost(), connectorSpec.getSecurePort(), connectorSpec.getSslContext(), connectorSpec.getSslParameters());
	}

	private void listen(String host, int port, SSLContext sslContext, SSLParameters sslParameters)
	{
		if (port == 0)
		{
			return;
		}

		ServerBootstrap bootstrap = new ServerBootstrap()
				.group(acceptorGroup, ioGroup)
				.channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>()
				{
					@Override
					protected void initChannel(SocketChannel channel)
					{
						initConnection(channel, sslContext, sslParameters);
					}
				});
		// Blocks until the bind ends; a null host binds every local address.
		ChannelFuture bound = (host == null ? bootstrap.bind(port) : bootstrap.bind(host, port)).awaitUninterruptibly();

		if (!bound.isSuccess())
		{
			// The exception reaches the builder, which shuts the server down.
			throw new NettyHttpServerException("Failed to listen on " + (host == null ? "*" : host) + ":" + port, bound.cause());
		}

		// Kept in the group so that shutdown closes the listening socket.
		channels.add(bound.channel());
		LOGGER.info("Listening on {}{}", bound.channel().localAddress(), sslContext == null ? "" : " (TLS)");
	}

	private void initConnection(SocketChannel channel, SSLContext sslContext, SSLParameters sslParameters)
	{
		// Added so that shutdown closes this connection too.
		channels.add(channel);
		// Each connection records whether its listener uses TLS; the dispatcher's TLS check and
		// error responses read this environment.
		NettyHttpServerEnvironment.set(channel, new ServerEnvironment(sslContext != null, detailedErrorResponseEnabled, errorResponseCustomizer));
		ChannelPipeline pipeline = channel.pipeline();

		if (sslContext != null)
		{
			SSLEngine engine = sslContext.createSSLEngine();
			// Server mode, since this side answers the TLS handshake.
			engine.setUseClientMode(false);

			if (sslParameters != null)
			{
				engine.setSSLParameters(sslParameters);
			}

			// First in the pipeline, so the codec only sees decrypted bytes.
			pipeline.addLast(new SslHandler(engine));
		}

		// A new dispatcher per connection, since it holds per-connection state; endpoint handlers
		// are later inserted between it and the errors handler, which stays last.
		pipeline.addLast(new HttpServerCodec(), new HttpObjectAggregator(MAX_CONTENT_LENGTH), new HttpDispatcher(this));
		pipeline.addLast(HttpDispatcher.ERRORS, HttpDispatcher.ERROR_HANDLER);
	}

	private static CompletableFuture<Void> completion(Future<?> future)
	{
		CompletableFuture<Void> completion = new CompletableFuture<>();
		// Completes alike on success, failure or cancellation.
		future.addListener(done -> completion.complete(null));
		return completion;
	}

	/**
	 * Subclass only to reach the environment's protected constructor.
	 */
	private static final class ServerEnvironment
		extends NettyHttpServerEnvironment
	{
		ServerEnvironment(boolean tlsInUse, boolean detailedErrorResponseEnabled, IErrorResponseCustomizer errorResponseCustomizer)
		{
			super(tlsInUse, detailedErrorResponseEnabled, errorResponseCustomizer);
		}
	}
}
