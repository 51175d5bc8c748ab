/*
 * Tests UrlPath in four areas: normalization of encoded paths, validity checks, conversion from a
 * URI and segment-wise prefix checks.
 */
package com.e1c.chassis.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;

import org.junit.jupiter.api.Test;

class UrlPathTest
{
	private static String normalized(String path)
	{
		return UrlPath.ofEncodedPath(path).get();
	}

	@Test
	void normalizesEncodedPaths()
	{
		// Escapes of unreserved characters are decoded (%7e to ~, %41 to A). The %2f escape stays
		// escaped with upper-case hex, so it remains a character inside a segment rather than
		// becoming a separator.
		assertEquals("/a%2Fb~/A", normalized("/a%2fb%7e/%41"));
		assertEquals("/a/c", normalized("/a/./b/../c"));
		// Dot segments are resolved, and when the last one is . or .. a trailing slash remains. A
		// .. above the root is dropped, query and fragment are cut, and a relative path gains a
		// leading slash.
		assertEquals("/a/", normalized("/a/b/.."));
		assertEquals("/a/", normalized("/a/."));
		assertEquals("/a", normalized("/../a"));
		assertEquals("/a", normalized("/a?x=1#f?g"));
		assertEquals("/a/b", normalized("a/b"));
		assertEquals("", normalized(""));
		// Equality compares normalized forms, so %62 equals b.
		assertEquals(UrlPath.ofEncodedPath("/a/b"), UrlPath.ofEncodedPath("/a/%62"));
	}

	@Test
	void refusesInvalidPaths()
	{
		assertThrows(IllegalArgumentException.class, () -> UrlPath.ofEncodedPath("/a b"));
		assertFalse(UrlPath.isValidEncodedPath("/%zz"));
		assertFalse(UrlPath.isValidEncodedPath(null));
		assertTrue(UrlPath.isValidEncodedPath("/a/./b?c"));
	}

	@Test
	void takesOnlyHttpUriPaths() throws Exception
	{
		assertEquals("/a/~", UrlPath.ofUriPath(new URI("HTTPS://host/a/%7e?q")).get());
		assertEquals("/a", UrlPath.ofUriPath(new URI("/a")).get());
		// Accepted URIs use http or https in any letter case, or have no scheme at all. A
		// scheme-relative URI with only a host is refused.
		assertThrows(IllegalArgumentException.class, () -> UrlPath.ofUriPath(new URI("ftp://host/a")));
		assertThrows(IllegalArgumentException.class, () -> UrlPath.ofUriPath(new URI("//host/a")));
	}

	@Test
	void startsWithWholeSegments()
	{
		UrlPath path = UrlPath.ofEncodedPath("/products/lubricants");

		assertTrue(path.startsWith(UrlPath.ofEncodedPath("/products")));
		assertTrue(path.startsWith(path));
		assertTrue(path.startsWith(UrlPath.ofEncodedPath("/")));
		assertTrue(path.startsWith(UrlPath.ofEncodedPath("")));
		// Prefixes match whole segments only, so /produ is not a prefix of /products/lubricants,
		// while / and the empty path are prefixes of everything.
		assertFalse(path.startsWith(UrlPath.ofEncodedPath("/produ")));
		assertFalse(UrlPath.ofEncodedPath("/products").startsWith(path));
	}
}
