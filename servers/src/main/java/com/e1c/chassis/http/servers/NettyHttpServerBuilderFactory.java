/*
 * Creates builders for the Netty server and its connector specs. ServerBuilder only collects
 * settings; buildReconfigurable passes them to a new NettyHttpServer, activates the collected
 * endpoints and then binds the connectors, so the endpoints exist before the first connection can
 * arrive. The three thread-mode methods all write the same three counts, so the last one called
 * wins.
 */
package com.e1c.chassis.http.servers;

import com.e1c.chassis.http.HttpEndpoint;
import com.e1c.chassis.http.IErrorResponseCustomizer;
import com.e1c.chassis.http.INettyHttpServer;
import com.e1c.chassis.http.INettyHttpServerBuilderFactory;
import com.e1c.chassis.http.IReconfigurableNettyHttpServer;

import io.netty.channel.ChannelHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public class NettyHttpServerBuilderFactory
	implements INettyHttpServerBuilderFactory
{
	@Override
	public INettyHttpServerBuilder serverBuilder()
	{
		return new ServerBuilder();
	}

	@Override
	public INettyHttpServerConnectorSpecBuilder connectorSpecBuilder()
	{
		return new ConnectorSpecBuilder();
	}

	private static final class ServerBuilder
		implements INettyHttpServerBuilder
	{
		private final List<INettyHttpServerConnectorSpec> connectorSpecs = new ArrayList<>();
		private final List<HttpEndpoint> endpoints = new ArrayList<>();
		private final Map<Class<? extends HttpEndpoint>, Supplier<List<ChannelHandler>>> endpointClassHandlers = new HashMap<>();
		/**
		 * Negative in the dedicated mode, where the I/O group accepts the connections too.
		 */
		private int acceptorThreads = -1;
		/**
		 * Zero takes Netty's default thread count.
		 */
		private int ioThreads;
		/**
		 * Zero runs the endpoint handlers on the I/O threads.
		 */
		private int handlerThreads;
		/**
		 * False by default, which turns detailed error responses on, since the server gets its
		 * negation.
		 */
		private boolean intermediary;
		private IErrorResponseCustomizer errorResponseCustomizer;

		@Override
		public INettyHttpServerBuilder addConnectorSpec(INettyHttpServerConnectorSpec connectorSpec)
		{
			connectorSpecs.add(connectorSpec);
			return this;
		}

		@Override
		public INettyHttpServerBuilder dedicatedThreadMode(int threadCount)
		{
			// One group of threadCount threads accepts, does I/O and runs the handlers.
			return threads(-1, threadCount, 0);
		}

		@Override
		public INettyHttpServerBuilder reactorMode(int acceptorThreads, int workerThreads)
		{
			// Separate acceptor threads; the worker threads do I/O and also run the handlers.
			return threads(acceptorThreads, workerThreads, 0);
		}

		@Override
		public INettyHttpServerBuilder proactorMode(int acceptorThreads, int workerThreads, int ioThreads)
		{
			// Mind the order: workerThreads becomes the handler group size and ioThreads the I/O
			// group size. proactorMode(1, 2, 4) gives one acceptor thread, four I/O threads and
			// two handler threads.
			return threads(acceptorThreads, ioThreads, workerThreads);
		}

		private INettyHttpServerBuilder threads(int acceptorThreads, int ioThreads, int handlerThreads)
		{
			this.acceptorThreads = acceptorThreads;
			this.ioThreads = ioThreads;
			this.handlerThreads = handlerThreads;
			return this;
		}

		@Override
		public INettyHttpServerBuilder endpointClassHandlers(Class<? extends HttpEndpoint> endpointClass,
				Supplier<List<ChannelHandler>> handlersSupplier)
		{
			// A second call for the same class replaces the earlier supplier.
			endpointClassHandlers.put(endpointClass, handlersSupplier);
			return this;
		}

		@Override
		public <E extends HttpEndpoint> INettyHttpServerBuilder addEndpoint(E endpoint)
		{
			endpoints.add(endpoint);
			return this;
		}

		@Override
		public INettyHttpServerBuilder intermediary(boolean intermediary)
		{
			this.intermediary = intermediary;
			return this;
		}

		@Override
		public INettyHttpServerBuilder errorResponseCustomizer(IErrorResponseCustomizer customizer)
		{
			this.errorResponseCustomizer = customizer;
			return this;
		}

		@Override
		public INettyHttpServer build()
		{
			return buildReconfigurable();
		}

		@Override
		public IReconfigurableNettyHttpServer buildReconfigurable()
		{
			// Each call builds a separate server from the builder's current settings, and the
			// server copies the handler map.
			NettyHttpServer server = new NettyHttpServer(acceptorThreads, ioThreads, handlerThreads, !intermediary,
					errorResponseCustomizer, endpointClassHandlers);
			try
			{
				// A duplicate root path or a failed bind throws a RuntimeException here.
				endpoints.forEach(server::activateEndpoint);
				connectorSpecs.forEach(server::listen);
			}
			catch (RuntimeException e)
			{
				// Shutdown closes listeners already bound and stops the thread groups; it is
				// started but not awaited.
				server.shutdown();
				throw e;
			}
			return server;
		}
	}

	private static final class ConnectorSpecBuilder
		implements INettyHttpServerConnectorSpecBuilder
	{
		private String host;
		/**
		 * Port and secure port default to zero, which the server treats as no listener, so a spec
		 * needs at least one of them set to listen at all.
		 */
		private int port;
		private int securePort;
		private SSLContext sslContext;
		private SSLParameters sslParameters;

		@Override
		public INettyHttpServerConnectorSpecBuilder host(String host)
		{
			this.host = host;
			return this;
		}

		@Override
		public INettyHttpServerConnectorSpecBuilder port(int port)
		{
			this.port = port;
			return this;
		}

		@Override
		public INettyHttpServerConnectorSpecBuilder securePort(int port, SSLContext sslContext, SSLParameters sslParameters)
		{
			this.securePort = port;
			this.sslContext = sslContext;
			this.sslParameters = sslParameters;
			return this;
		}

		@Override
		public INettyHttpServerConnectorSpec build()
		{
			return new ConnectorSpec(host, port, securePort, sslContext, sslParameters);
		}
	}

	/**
	 * The component names are the accessors that the interface declares.
	 */
	private record ConnectorSpec(String getHost, int getPort, int getSecurePort, SSLContext getSslContext,
			SSLParameters getSslParameters)
		implements INettyHttpServerConnectorSpec
	{
	}
}
