/*
 * Predicate on URL paths; the URI overload rejects null and matches on UrlPath.ofUriPath of the
 * URI.
 */
package com.e1c.chassis.http;

import java.net.URI;

import net.jcip.annotations.Immutable;

@Immutable
public interface IUrlPathPattern
{
	default boolean matches(URI uri)
	{
		if (uri == null)
		{
			throw new IllegalArgumentException("uri must not be null");
		}
		
		return matches(UrlPath.ofUriPath(uri));
	}
	
	boolean matches(UrlPath path);
}
