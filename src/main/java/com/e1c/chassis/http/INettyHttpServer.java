package com.e1c.chassis.http;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * An endpoint's lifecycle on a running server: activate it, deactivate it by object or by path,
 * and shut the server down.
 */
@ThreadSafe
public interface INettyHttpServer
{
	/**
	 * Add a new endpoint to the server. Use either endpoint path modification methods or activation/deactivation methods to
	 * assy endpoint to server instance and remove endpoint from it. The type of the parameter is {@link HttpEndpoint}.
	 * 
	 * @param endpoint an endpoint to add to the server, could not be <code>null</code>.
	 * 
	 * @throws PathAlreadyInUseException if the path is already used by another endpoint on the server.
	 * @throws IllegalArgumentException in case of incorrect parameter.
	 * 
	 * @see #deactivateEndpoint(HttpEndpoint)
	 * @see #deactivateEndpoint(UrlPath)
	 */
	<E extends HttpEndpoint> void activateEndpoint(E endpoint);

	/**
	 * Removes endpoint from server. The method can deactivate only endpoint object that is already associated with
	 * the server. The type of the parameter is {@link HttpEndpoint}.
	 * 
	 * @param endpoint an endpoint to remove, could not be <code>null</code>.
	 * 
	 * @throws IllegalArgumentException if the endpoint was not assosiated.
	 * @throws IllegalArgumentException in case of incorrect parameter.
	 * 
	 * @see #activateEndpoint(HttpEndpoint)
	 * @see #deactivateEndpoint(UrlPath)
	 */
	<E extends HttpEndpoint> void deactivateEndpoint(E endpoint);
	
	/**
	 * Removes endpoint from the server by its path. 
	 * 
	 * @param path an absolute path of a removed endpoint, could not be <code>null</code>.
	 *  
	 * @throws IllegalArgumentException in case of incorrect parameter.
	 * 
	 * @see #activateEndpoint(HttpEndpoint)
	 * @see #deactivateEndpoint(HttpEndpoint)
	 */
	void deactivateEndpoint(UrlPath path);

	
	/**
	 * Checks for any request is being processed and closes the channel.
	 * 
	 * @return A completable future, could not be <code>null</code>.
	 */
	CompletableFuture<Void> shutdown();
}
