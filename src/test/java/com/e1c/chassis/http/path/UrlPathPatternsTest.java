/*
 * Tests the UrlPathPatterns combinators against one fixed path, where YES matches and NO does not.
 * It then covers the empty and null cases and matching a URI directly.
 */
package com.e1c.chassis.http.path;

import static com.e1c.chassis.http.path.UrlPathPatterns.and;
import static com.e1c.chassis.http.path.UrlPathPatterns.any;
import static com.e1c.chassis.http.path.UrlPathPatterns.ends;
import static com.e1c.chassis.http.path.UrlPathPatterns.eq;
import static com.e1c.chassis.http.path.UrlPathPatterns.none;
import static com.e1c.chassis.http.path.UrlPathPatterns.not;
import static com.e1c.chassis.http.path.UrlPathPatterns.or;
import static com.e1c.chassis.http.path.UrlPathPatterns.starts;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.http.IUrlPathPattern;
import com.e1c.chassis.http.UrlPath;

import java.net.URI;

import org.junit.jupiter.api.Test;

class UrlPathPatternsTest
{
	private static final UrlPath PATH = UrlPath.ofEncodedPath("/api/v1/items.json");
	private static final IUrlPathPattern YES = starts("/api");
	private static final IUrlPathPattern NO = ends(".xml");

	@Test
	void combinesPatterns()
	{
		// eq normalizes its argument, so the ./ segment does not prevent a match.
		assertTrue(eq("/api/./v1/items.json").matches(PATH));
		assertFalse(eq("/api").matches(PATH));
		assertTrue(YES.matches(PATH));
		// starts anchors at the root, so /v1 misses even though it occurs inside the path.
		assertFalse(starts(UrlPath.ofEncodedPath("/v1")).matches(PATH));
		assertTrue(ends(UrlPath.ofEncodedPath("/items.json")).matches(PATH));
		assertFalse(NO.matches(PATH));
		assertTrue(not(NO).matches(PATH));
		assertFalse(not(YES).matches(PATH));
		assertTrue(and(YES, not(NO)).matches(PATH));
		assertFalse(and(YES, NO).matches(PATH));
		assertTrue(or(NO, YES).matches(PATH));
		// or needs at least one matching argument, and here neither NO nor not(YES) matches.
		assertFalse(or(NO, not(YES)).matches(PATH));
		assertTrue(any().matches(PATH));
		assertFalse(none().matches(PATH));
	}

	@Test
	void emptyAndNullCases()
	{
		// An empty and matches everything and a null or array matches nothing. A null prefix or
		// equality string acts as empty: starts(null) matches any path and eq(null) matches the
		// empty path.
		assertTrue(and().matches(PATH));
		assertFalse(or((IUrlPathPattern[])null).matches(PATH));
		assertTrue(starts((String)null).matches(PATH));
		assertTrue(eq(null).matches(UrlPath.ofEncodedPath("")));
		// Null elements given to a combinator, and a null path passed to matches, are refused with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> and(YES, null));
		assertThrows(IllegalArgumentException.class, () -> or(null, YES));
		assertThrows(IllegalArgumentException.class, () -> not(null));
		assertThrows(IllegalArgumentException.class, () -> YES.matches((UrlPath)null));
	}

	@Test
	void matchesUriPath() throws Exception
	{
		// The URI's escapes %76%31 decode to v1 and its query is ignored. The match on
		// ends(".json") shows that a string suffix need not start at a segment boundary.
		assertTrue(and(YES, ends(".json")).matches(new URI("http://host/api/%76%31/items.json?x")));
		assertThrows(IllegalArgumentException.class, () -> YES.matches((URI)null));
	}
}
