/*
 * Tests the value types that describe the caller and the server: argument checks in
 * ProtectionSpace, the named and anonymous forms of SecurityEnvironment, and how
 * SecurityEnvironment and NettyHttpServerEnvironment are stored in and read back from a Netty
 * channel's attributes. The typed getters check the stored object's class. The two nested
 * subclasses exist only to ask for a type that the channel does not hold.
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

import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;

class EnvironmentTest
{
	/**
	 * A scheme named Basic with no realm and order 0; only its identity matters in these tests.
	 */
	private static final TestScheme SCHEME = new TestScheme("Basic", null, 0);

	@Test
	void protectionSpaceTrimsItsDomain()
	{
		// Spaces around the domain are trimmed. A blank or null domain, a null path pattern or a
		// null scheme is rejected.
		assertEquals("admin", ProtectionSpace.create(" admin ", UrlPathPatterns.any(), SCHEME).getSecurityDomain());
		assertThrows(IllegalArgumentException.class, () -> ProtectionSpace.create("  ", UrlPathPatterns.any(), SCHEME));
		assertThrows(IllegalArgumentException.class, () -> ProtectionSpace.create(null, UrlPathPatterns.any(), SCHEME));
		assertThrows(IllegalArgumentException.class, () -> ProtectionSpace.create("admin", null, SCHEME));
		assertThrows(IllegalArgumentException.class, () -> ProtectionSpace.create("admin", UrlPathPatterns.any(), null));
	}

	@Test
	void securityEnvironmentDescribesTheCaller()
	{
		Subject subject = new Subject();
		SecurityEnvironment named = SecurityEnvironment.create(subject, SCHEME);
		SecurityEnvironment anonymous = SecurityEnvironment.createAnonymous(subject);

		assertFalse(named.isAnonymous());
		assertSame(SCHEME, named.getAuthSchemeSpec());
		assertTrue(anonymous.isAnonymous());
		assertNull(anonymous.getAuthSchemeSpec());
		assertThrows(IllegalArgumentException.class, () -> SecurityEnvironment.create(null, SCHEME));
		assertThrows(IllegalArgumentException.class, () -> SecurityEnvironment.create(subject, null));
		assertThrows(IllegalArgumentException.class, () -> SecurityEnvironment.createAnonymous(null));

		// The constructor accepts a null scheme only when the anonymous flag is true, and it
		// always needs a subject.
		assertTrue(new SecurityEnvironment(subject, null, true) { }.isAnonymous());
		assertThrows(IllegalArgumentException.class, () -> new SecurityEnvironment(subject, null, false) { });
		assertThrows(IllegalArgumentException.class, () -> new SecurityEnvironment(null, SCHEME, false) { });
	}

	@Test
	void channelCarriesTheEnvironments()
	{
		EmbeddedChannel channel = new EmbeddedChannel();
		SecurityEnvironment security = SecurityEnvironment.createAnonymous(new Subject());

		// With no attribute set, the typed getter returns null rather than throwing. Once an
		// object is stored, asking for a class that the object is not an instance of throws
		// IllegalStateException.
		assertNull(SecurityEnvironment.get(channel, SecurityEnvironment.class));
		channel.attr(SecurityEnvironment.SECURITY_ENV_ATTRIBUTE_KEY).set(security);
		assertSame(security, SecurityEnvironment.get(channel));
		assertThrows(IllegalStateException.class, () -> SecurityEnvironment.get(channel, OtherSecurityEnvironment.class));

		// Unlike SecurityEnvironment, the server environment's get throws when nothing is stored.
		assertFalse(NettyHttpServerEnvironment.contains(channel));
		assertThrows(IllegalStateException.class, () -> NettyHttpServerEnvironment.get(channel));
		NettyHttpServerEnvironment server = new NettyHttpServerEnvironment(true, false, null);
		NettyHttpServerEnvironment.set(channel, server);
		assertSame(server, NettyHttpServerEnvironment.get(channel, NettyHttpServerEnvironment.class));
		assertTrue(NettyHttpServerEnvironment.contains(channel, NettyHttpServerEnvironment.class));
		assertFalse(NettyHttpServerEnvironment.contains(channel, OtherServerEnvironment.class));
		assertThrows(IllegalStateException.class, () -> NettyHttpServerEnvironment.get(channel, OtherServerEnvironment.class));

		OtherServerEnvironment other = new OtherServerEnvironment();
		// A second set replaces the stored environment instead of failing, so the subclass
		// instance is then returned for its own type.
		NettyHttpServerEnvironment.set(channel, other);
		assertSame(other, NettyHttpServerEnvironment.get(channel, OtherServerEnvironment.class));
	}

	private static final class OtherSecurityEnvironment extends SecurityEnvironment
	{
		OtherSecurityEnvironment()
		{
			// Anonymous with no scheme, a combination the constructor accepts.
			super(new Subject(), null, true);
		}
	}

	private static final class OtherServerEnvironment extends NettyHttpServerEnvironment
	{
		OtherServerEnvironment()
		{
			// Calls the base constructor only to obtain a distinct subclass; the flag values play
			// no part in the assertions.
			super(false, true, null);
		}
	}
}
