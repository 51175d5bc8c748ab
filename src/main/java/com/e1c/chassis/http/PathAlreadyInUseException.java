/*
 * Unchecked exception for a path clash, carrying the endpoint already on that path; the
 * constructor stores it without checks, null included.
 */
package com.e1c.chassis.http;

public final class PathAlreadyInUseException extends RuntimeException
{
	private final HttpEndpoint previouslyRegisteredEndpoint;
	
	public PathAlreadyInUseException(HttpEndpoint endpointOnPath, String message)
	{
		// TODO localize
		super(message);
		previouslyRegisteredEndpoint = endpointOnPath;
	}
	
	public HttpEndpoint getPreviouslyRegisteredEndpoint()
	{
		return this.previouslyRegisteredEndpoint;
	}
}
