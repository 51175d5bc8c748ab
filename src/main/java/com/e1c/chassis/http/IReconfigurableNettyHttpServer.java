/*
 * Server whose handler support per endpoint class can be added or removed after it is built, as
 * endpointClassHandlers does before building.
 */
package com.e1c.chassis.http;

import io.netty.channel.ChannelHandler;

import java.util.List;
import java.util.function.Supplier;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public interface IReconfigurableNettyHttpServer extends INettyHttpServer
{
	void startEndpointClassSupport(Class<? extends HttpEndpoint> endpointClass, Supplier<List<ChannelHandler>> handlersSupplier);
	
	void stopEndpointClassSupport(Class<? extends HttpEndpoint> endpointClass);
}
