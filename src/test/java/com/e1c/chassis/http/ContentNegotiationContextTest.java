/*
 * Tests ContentNegotiationContext in three areas: reading a locale list from a stream, running
 * code under a context's locale on the current thread, and fetching a context from a Netty channel
 * attribute with an English fallback. The tests change the thread's locale through
 * ThreadLocaleManager, so the after-each hook resets it.
 */
package com.e1c.chassis.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.g5.i18n.ThreadLocaleManager;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ContentNegotiationContextTest
{
	private static final Locale RU = Locale.forLanguageTag("ru");

	/**
	 * Runs after every test so that a locale set here, such as German in runsInItsLocale, does not
	 * carry over into later tests on the same thread.
	 */
	@AfterEach
	void removeLocale()
	{
		ThreadLocaleManager.removeLocale();
	}

	@Test
	void readsSupportedLocales() throws Exception
	{
		// Blank entries, the malformed "@@" tag and surrounding spaces or newlines are expected to
		// be skipped, leaving en, ru-RU and de in input order.
		String tags = "en, ,@@\n\nru-RU,\n de ";

		assertEquals(List.of(Locale.ENGLISH, Locale.forLanguageTag("ru-RU"), Locale.GERMAN),
				ContentNegotiationContext.readLocales(new ByteArrayInputStream(tags.getBytes(StandardCharsets.UTF_8))));
		assertEquals(List.of(Locale.ENGLISH, RU), ContentNegotiationContext.getSupportedLocalesConfiguration());
	}

	@Test
	void runsInItsLocale()
	{
		ContentNegotiationContext context = new ContentNegotiationContext(RU, true);

		// inContext sets the locale only for the call, so the thread had no locale before and
		// still has none after.
		assertEquals(RU, context.inContext(ThreadLocaleManager::getLocale));
		assertNull(ThreadLocaleManager.getLocale());

		ThreadLocaleManager.setLocale(Locale.GERMAN);
		assertEquals(RU, context.inContext(ThreadLocaleManager::getLocale));
		// The default context and a context with a null locale both run under English, and the
		// German locale set above is back in place afterwards.
		assertEquals(Locale.ENGLISH, context.inDefaultContext(ThreadLocaleManager::getLocale));
		assertEquals(Locale.ENGLISH, new ContentNegotiationContext(null, false).inContext(ThreadLocaleManager::getLocale));
		assertEquals(Locale.GERMAN, ThreadLocaleManager.getLocale());
	}

	@Test
	void channelWithoutContextGetsTheDefault()
	{
		EmbeddedChannel channel = new EmbeddedChannel();
		ContentNegotiationContext fallback = ContentNegotiationContext.get(channel);

		assertEquals(Locale.ENGLISH, fallback.getLocale());
		// The fallback reports that no acceptable locale was negotiated.
		assertFalse(fallback.isAcceptableLocale());

		ContentNegotiationContext context = new ContentNegotiationContext(RU, true);
		channel.attr(ContentNegotiationContext.CONTEXT_INSTANCE).set(context);
		assertSame(context, ContentNegotiationContext.get(channel));
		assertThrows(IllegalArgumentException.class, () -> ContentNegotiationContext.get(null));
	}
}
