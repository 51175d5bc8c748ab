package com.e1c.chassis.http;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import net.jcip.annotations.ThreadSafe;

/**
 * Helps servers to create customized error responses.
 * 
 * @see INettyHttpServerBuilderFactory.INettyHttpServerBuilder#errorResponseCustomizer(IErrorResponseCustomizer)
 * @see NettyHttpServerEnvironment#getErrorResponseCustomizer()
 */
@ThreadSafe
public interface IErrorResponseCustomizer
{
	/**
	 * Creates a customized netty HTTP error response to present status code and error details provided in the method
	 * arguments.
	 * 
	 * @param status an HTTP status, could not be <code>null</code>.
	 * @param title an optional title.
	 * @param cause an optional error cause, if the parameter in not <code>null</code>, the customizer uses it. If the
	 *		parameter is <code>null</code> the customizer does not use any information from the exception. 
	 * @param endpoint an optional endpoint bound to the request of custom abstraction layer that provides a custom
	 *		endpoint if it's associated with the request.
	 * @param detail an optional detail.
	 * @param negotiationContext a context used to negotiate content type and locale parameters with the client
	 *		(particularly used to obtain information about requested locale in the response), could not be
	 *		<code>null</code>.
	 *
	 * @return a customized error HTTP response, could not be <code>null</code>.
	 */
	@Nonnull
	FullHttpResponse create(HttpResponseStatus status, @Nullable String title, @Nullable Throwable cause, @Nullable HttpEndpoint endpoint,
			@Nullable String detail, ContentNegotiationContext negotiationContext);
}
