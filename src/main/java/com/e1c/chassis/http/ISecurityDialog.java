package com.e1c.chassis.http;

import com.e1c.annotations.Nonnull;

import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;

import net.jcip.annotations.NotThreadSafe;

/**
 * Stores session state and established security environment for a next request in the context of the dialog.
 */
@NotThreadSafe
public interface ISecurityDialog
{
	/**
	 * Per-channel authentication state. Call authenticate first, read the environment only after
	 * success, and release when done.
	 */
	@Nonnull
	IAuthSchemeSpec getAuthSchemeSpec();
	
	boolean isAuthenticated();
	
	/**
	 * Authenticates a request in the context of security dialog with a partner, which initiated dialog. Then
	 * client can retrieve authenticated subject and roles via {@link #getSecurityEnvironment()} in case, authentication
	 * is passed.
	 *  
	 * @param request an HTTP request, its headers are checked against configuration specifying credentials for servers,
	 * 		could not be <code>null</code>.
	 * @param negotiationContext a context used to negotiate content type and locale parameters with the client (particularly
	 * 		used to obtain information about requested locale in the response), could not be <code>null</code>.
	 * 
	 * @return <code>true</code> in case the request must be processed further; otherwise response
	 *		{@link #getUnauthorizedResponse()} the method returned must be set in {@link ChannelPipeline} and processed.
	 */
	boolean authenticate(HttpRequest request, ContentNegotiationContext negotiationContext);
	
	/**
	 * The response to send when authenticate returns false.
	 */
	@Nonnull
	FullHttpResponse getUnauthorizedResponse();
	
	/**
	 * Retrieves established security environment details after successful authentication in the security dialog.
	 * 
	 * @return security environment after success authentication, could not be <code>null</code>.
	 * 
	 * @throws IllegalStateException in case of security dialog have been released via {@link #release()}.
	 * 
	 * @see #authenticate(HttpRequest, ContentNegotiationContext)
	 */
	@Nonnull
	SecurityEnvironment getSecurityEnvironment();
	
	/**
	 * Releases security dialog resources.
	 */
	void release();
}
