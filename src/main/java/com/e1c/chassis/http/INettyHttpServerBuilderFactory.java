/*
 * Configures a Netty HTTP server. serverBuilder collects connector specs, a threading mode,
 * per-endpoint-class handler suppliers, endpoints, an intermediary flag and an error response
 * customizer, then build or buildReconfigurable produces the server. connectorSpecBuilder creates
 * the specs that addConnectorSpec takes, each with a host, a plain port and a secure port with its
 * SSL context and parameters.
 */
package com.e1c.chassis.http;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import io.netty.channel.ChannelHandler;

import java.util.List;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public interface INettyHttpServerBuilderFactory
{
	@Nonnull
	INettyHttpServerBuilder serverBuilder();

	@Nonnull
	INettyHttpServerConnectorSpecBuilder connectorSpecBuilder();

	/**
	 * Builders are not thread-safe, so configure each one from a single thread before calling
	 * build.
	 */
	@NotThreadSafe
	interface INettyHttpServerBuilder
	{
		INettyHttpServerBuilder addConnectorSpec(INettyHttpServerConnectorSpec connectorSpec);

		@Nonnull
		INettyHttpServerBuilder dedicatedThreadMode(int threadCount);
		
		@Nonnull
		INettyHttpServerBuilder reactorMode(int acceptorThreads, int workerThreads);
		
		@Nonnull
		INettyHttpServerBuilder proactorMode(int acceptorThreads, int workerThreads, int ioThreads);
		
		/**
		 * Handlers come through a Supplier, so a fresh list can be produced on each call.
		 */
		@Nonnull
		INettyHttpServerBuilder endpointClassHandlers(Class<? extends HttpEndpoint> endpointClass, Supplier<List<ChannelHandler>> handlersSupplier);
		
		@Nonnull
		<E extends HttpEndpoint> INettyHttpServerBuilder addEndpoint(E endpoint);
		
		INettyHttpServerBuilder intermediary(boolean intermediary);

		INettyHttpServerBuilder errorResponseCustomizer(IErrorResponseCustomizer customizer);

		@Nonnull
		INettyHttpServer build();
		
		@Nonnull
		IReconfigurableNettyHttpServer buildReconfigurable();
	}

	interface INettyHttpServerConnectorSpec
	{
		@Nullable
		String getHost();

		int getPort();
		
		int getSecurePort();
		
		@Nullable
		SSLContext getSslContext();
		
		@Nullable
		SSLParameters getSslParameters();
	}

	interface INettyHttpServerConnectorSpecBuilder
	{
		@Nonnull
		INettyHttpServerConnectorSpecBuilder host(String host);

		@Nonnull
		INettyHttpServerConnectorSpecBuilder port(int port);
		
		@Nonnull
		INettyHttpServerConnectorSpecBuilder securePort(int port, SSLContext sslContext, SSLParameters sslParameters);
		
		INettyHttpServerConnectorSpec build();
	}
}
