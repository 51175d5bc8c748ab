/*
 * Unchecked exception for server failures; its constructors only pass the message, cause and the
 * suppression and stack trace flags to RuntimeException.
 */
package com.e1c.chassis.http;

public class NettyHttpServerException extends RuntimeException
{
	public NettyHttpServerException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public NettyHttpServerException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public NettyHttpServerException(String message)
	{
		super(message);
	}

	public NettyHttpServerException(Throwable cause)
	{
		super(cause);
	}
}
