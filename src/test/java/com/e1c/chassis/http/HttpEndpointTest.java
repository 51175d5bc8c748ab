/*
 * Tests HttpEndpoint in four areas: argument checks on creation, the rule on realms within one
 * scheme, choosing protection spaces and the TLS requirement for a request path, and binding an
 * endpoint to a Netty channel. Protection spaces come from TestScheme, whose order value and path
 * prefix decide which spaces are returned and in what order.
 */
package com.e1c.chassis.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.http.path.UrlPathPatterns;

import io.netty.channel.embedded.EmbeddedChannel;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class HttpEndpointTest
{
	private static final UrlPath ROOT = UrlPath.ofEncodedPath("/api");

	@Test
	void refusesBadArguments()
	{
		ProtectionSpace space = new TestScheme("Basic", null, 0).space("/");

		assertThrows(IllegalArgumentException.class, () -> HttpEndpoint.create(UrlPath.ofEncodedPath("")));
		assertThrows(IllegalArgumentException.class, () -> HttpEndpoint.create(null));
		// Arrays.asList is used because List.of would itself reject the null element, so this way
		// the null reaches create. The cast selects the list overload.
		assertThrows(IllegalArgumentException.class, () -> HttpEndpoint.create(ROOT, Arrays.asList(space, null)));
		assertThrows(IllegalArgumentException.class, () -> HttpEndpoint.create(ROOT, (List<ProtectionSpace>)null));
		assertThrows(IllegalArgumentException.class, () -> HttpEndpoint.create(ROOT, List.of(), null));
	}

	@Test
	void realmsOfOneSchemeMustBeDistinctAndNonNull()
	{
		ProtectionSpace a = new TestScheme("Basic", "a", 0).space("/");
		ProtectionSpace b = new TestScheme("Basic", "b", 0).space("/");
		ProtectionSpace none = new TestScheme("Basic", null, 0).space("/");

		HttpEndpoint.create(ROOT, List.of(a, b, new TestScheme("Bearer", null, 1).space("/")));
		// Within one scheme name, a null realm may not sit beside a named one in either order, and
		// a repeated space is rejected. A different scheme name such as Bearer may still have no
		// realm.
		assertThrows(IllegalArgumentException.class, () -> HttpEndpoint.create(ROOT, List.of(a, none)));
		assertThrows(IllegalArgumentException.class, () -> HttpEndpoint.create(ROOT, List.of(none, a)));
		assertThrows(IllegalArgumentException.class, () -> HttpEndpoint.create(ROOT, List.of(a, a)));
	}

	@Test
	void protectionSpacesInSchemeOrderByPath() throws Exception
	{
		ProtectionSpace late = new TestScheme("Negotiate", null, 2).space("/api");
		ProtectionSpace early = new TestScheme("Basic", null, 1).space("/api/admin");
		HttpEndpoint endpoint = HttpEndpoint.create(ROOT, List.of(late, early), UrlPathPatterns.starts("/api/secure"));

		// Both spaces cover /api/admin/x and come back sorted by scheme order, early (1) before
		// late (2), even though late was listed first. /api/x lies only under late's /api prefix.
		assertEquals(List.of(early, late), endpoint.getProtectionSpaces(new URI("/api/admin/x")));
		assertEquals(List.of(late), endpoint.getProtectionSpaces(UrlPath.ofEncodedPath("/api/x")));
		// The starts("/api/secure") pattern decides, and a URI with a scheme and host is reduced
		// to its path first. An endpoint created without a pattern requires TLS nowhere.
		assertTrue(endpoint.isTlsRequired(new URI("http://host/api/secure/x")));
		assertFalse(endpoint.isTlsRequired(new URI("/api/x")));
		assertFalse(HttpEndpoint.create(ROOT).isTlsRequired(new URI("/api/secure")));
	}

	@Test
	void keepsOneEndpointPerChannel()
	{
		EmbeddedChannel channel = new EmbeddedChannel();
		HttpEndpoint endpoint = HttpEndpoint.create(ROOT);

		assertNull(HttpEndpoint.getIfSet(channel));
		assertNull(HttpEndpoint.getIfSet(channel, HttpEndpoint.class));
		assertThrows(IllegalStateException.class, () -> HttpEndpoint.get(channel));

		HttpEndpoint.set(channel, endpoint);
		assertSame(endpoint, HttpEndpoint.get(channel, HttpEndpoint.class));
		// A channel holds at most one endpoint: a second set fails until clear removes the first.
		assertThrows(IllegalStateException.class, () -> HttpEndpoint.set(channel, endpoint));
		// A stored endpoint that is not an OtherEndpoint makes both get and getIfSet throw rather
		// than return null.
		assertThrows(IllegalStateException.class, () -> HttpEndpoint.get(channel, OtherEndpoint.class));
		assertThrows(IllegalStateException.class, () -> HttpEndpoint.getIfSet(channel, OtherEndpoint.class));

		HttpEndpoint.clear(channel);
		assertNull(HttpEndpoint.getIfSet(channel));
		HttpEndpoint.set(channel, endpoint);
		assertSame(endpoint, HttpEndpoint.get(channel));
	}

	private static final class OtherEndpoint extends HttpEndpoint
	{
		OtherEndpoint()
		{
			// Calls the constructor directly with no spaces and a pattern that matches nothing,
			// only to give a second endpoint type.
			super(ROOT, List.of(), UrlPathPatterns.none());
		}
	}
}
