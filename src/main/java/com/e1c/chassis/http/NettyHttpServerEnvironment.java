/*
 * Per-channel server settings (TLS use, detailed error responses and an optional error response
 * customizer) stored as a Netty channel attribute. set stores an instance, replacing any earlier
 * one; get reads it back and throws IllegalStateException when none is stored, while contains
 * tests presence without throwing. The Class overloads accept the stored object only if it is an
 * instance of the requested class or a subclass, so servers can keep a subclass with extra
 * settings.
 */
package com.e1c.chassis.http;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

public class NettyHttpServerEnvironment
{
	private static final AttributeKey<NettyHttpServerEnvironment> ENVIRONMENT_ATTRIBUTE_KEY = AttributeKey.valueOf(NettyHttpServerEnvironment.class.getName());

	@Nonnull
	public static NettyHttpServerEnvironment get(Channel channel)
	{
		if (channel == null)
		{
			throw new IllegalArgumentException("Channel must not be null");
		}
		
		NettyHttpServerEnvironment environment = channel.attr(ENVIRONMENT_ATTRIBUTE_KEY).get();
		
		if (environment == null)
		{
			throw new IllegalStateException("Wrong channel state: instance of "
					+ NettyHttpServerEnvironment.class.getSimpleName() + " or it's subclass must be assosiated with the channel.");
		}
		
		return environment;
	}
	
	@Nonnull
	public static <E extends NettyHttpServerEnvironment> E get(Channel channel, Class<E> clazz)
	{
		if (channel == null)
		{
			throw new IllegalArgumentException("Channel must not be null");
		}
		
		if (clazz == null)
		{
			throw new IllegalArgumentException("Class must not be null");
		}
		
		NettyHttpServerEnvironment environment = channel.attr(ENVIRONMENT_ATTRIBUTE_KEY).get();
		
		if (environment == null)
		{
			throw new IllegalStateException("Wrong channel state: instance of "
					+ clazz.getSimpleName() + " or it's subclass must be assosiated with the channel.");
		}
		
		// isAssignableFrom on the runtime class accepts subclasses, so asking for
		// NettyHttpServerEnvironment.class matches any stored environment.
		if (clazz.isAssignableFrom(environment.getClass()))
		{
			return clazz.cast(environment);
		}
		else
		{
			throw new IllegalStateException("Wrong channel state: unexpected type of environment object.");
		}
	}
	
	public static boolean contains(Channel channel)
	{
		if (channel == null)
		{
			throw new IllegalArgumentException("Channel must not be null");
		}
		
		return channel.attr(ENVIRONMENT_ATTRIBUTE_KEY).get() != null;
	}
	
	public static <E extends NettyHttpServerEnvironment> boolean contains(Channel channel, Class<E> clazz)
	{
		if (channel == null)
		{
			throw new IllegalArgumentException("Channel must not be null");
		}
		
		if (clazz == null)
		{
			throw new IllegalArgumentException("Class must not be null");
		}
		
		NettyHttpServerEnvironment environment = channel.attr(ENVIRONMENT_ATTRIBUTE_KEY).get();
		
		// Returns false instead of throwing when nothing is stored or the type does not match, so
		// it can guard a typed get call.
		return environment != null && clazz.isAssignableFrom(environment.getClass());
	}
	
	public static void set(Channel channel, NettyHttpServerEnvironment environment)
	{
		if (channel == null)
		{
			throw new IllegalArgumentException("Channel must not be null");
		}
		
		if (environment == null)
		{
			throw new IllegalArgumentException(NettyHttpServerEnvironment.class.getSimpleName() + " must not be null");
		}
		
		// A plain set rather than compareAndSet, so a later call overwrites the stored
		// environment.
		channel.attr(ENVIRONMENT_ATTRIBUTE_KEY).set(environment);
	}
	
	private final boolean tlsInUse;

	private final boolean detailedErrorResponseEnabled;

	/**
	 * May be null, so callers of getErrorResponseCustomizer must handle the case where no
	 * customizer is configured.
	 */
	private final IErrorResponseCustomizer errorResponseCustomizer;
	
	/**
	 * Protected, so instances come from subclasses or from code in this package.
	 */
	protected NettyHttpServerEnvironment(boolean tlsInUse, boolean detailedErrorResponseEnabled, @Nullable IErrorResponseCustomizer errorResponseCustomizer)
	{
		this.tlsInUse = tlsInUse;
		this.detailedErrorResponseEnabled = detailedErrorResponseEnabled;
		this.errorResponseCustomizer = errorResponseCustomizer;
	}
	
	public boolean isTlsInUse()
	{
		return tlsInUse;
	}
	
	public boolean isDetailedErrorResponseEnabled()
	{
		return detailedErrorResponseEnabled;
	}
	
	@Nullable
	public IErrorResponseCustomizer getErrorResponseCustomizer()
	{
		return errorResponseCustomizer;
	}
}
