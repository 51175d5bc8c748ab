/*
 * Holds the locale negotiated for a Netty channel and whether it was acceptable, and runs code
 * with that locale set as the thread locale. get reads a context from a channel attribute and
 * falls back to a shared English context marked not acceptable. inContext and inDefaultContext
 * swap the thread locale for one supplier call and restore it afterwards.
 * getSupportedLocalesConfiguration loads a classpath resource named after this class and parses it
 * through readLocales.
 */
package com.e1c.chassis.http;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5.i18n.ThreadLocaleManager;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Immutable
public class ContentNegotiationContext
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ContentNegotiationContext.class);
	
	/**
	 * Channel attribute a context must be stored under for get to find it.
	 */
	protected static final AttributeKey<ContentNegotiationContext> CONTEXT_INSTANCE = AttributeKey.valueOf(ContentNegotiationContext.class.getName());
	
	protected static final Locale DEFAULT_LOCALE = new Locale("en");
	/**
	 * Returned by get for channels with no stored context, so callers never receive null.
	 */
	protected static final ContentNegotiationContext DEFAULT_LOCALE_CONTEXT = new ContentNegotiationContext(DEFAULT_LOCALE, false);
	
	@Nonnull
	public static ContentNegotiationContext get(Channel channel)
	{
		if (channel == null)
		{
			throw new IllegalArgumentException("Channel must not be null");
		}
		
		ContentNegotiationContext context = channel.attr(CONTEXT_INSTANCE).get();
		
		if (context != null)
		{
			return context;
		}
		else
		{
			return DEFAULT_LOCALE_CONTEXT;
		}
	}
	
	@Nonnull
	protected static List<Locale> getSupportedLocalesConfiguration()
	{
		// The resource sits at the classpath root under the class's canonical name, e.g.
		// "/com.e1c.chassis.http.ContentNegotiationContext".
		URL languageTagsConfigUrl = ContentNegotiationContext.class.getResource("/" + ContentNegotiationContext.class.getCanonicalName());

		if (languageTagsConfigUrl == null)
		{
			return Collections.emptyList();
		}
		
		try (InputStream languageTagsStream = languageTagsConfigUrl.openStream();)
		{
			List<Locale> supportedLocales = readLocales(languageTagsStream);
			
			if (!supportedLocales.isEmpty())
			{
				return Collections.unmodifiableList(supportedLocales);
			}
			else
			{
				LOGGER.debug("Language range configuration is empty (file \"" + ContentNegotiationContext.class.getCanonicalName() + "\").");
				
				return Collections.emptyList();
			}
		}
		catch (Exception e)
		{
			// Any read or parse failure is logged at debug level and treated like a missing file,
			// giving an empty list.
			LOGGER.debug("Failed to read language range configuration file \"" + ContentNegotiationContext.class.getCanonicalName() + ".", e);
			
			return Collections.emptyList();
		}
	}
	
	@SuppressWarnings("resource")
	protected final static List<Locale> readLocales(InputStream languageTagsStream) throws IOException
	{
		List<Locale> supportedLocales = new ArrayList<>();
		
		// Lines are joined with commas so the file may list tags one per line, comma separated, or
		// both; lines "en, ru" and "de" become "en, ru,de".
		String languageTagsString = new BufferedReader(new InputStreamReader(languageTagsStream, StandardCharsets.UTF_8)).lines().collect(Collectors.joining(","));
		
		// Each piece is trimmed and blank pieces dropped, so "en, ru,de" yields en, ru and de;
		// ill-formed tags parse to a locale with an empty language and are discarded.
		supportedLocales.addAll(Arrays.stream(languageTagsString.split(",") /* comma-separated file by default */)
				.filter(lt -> lt != null && !lt.trim().isEmpty())
				.map(lt -> Locale.forLanguageTag(lt.trim()))
				.filter(l -> !l.getLanguage().isEmpty())
				.collect(Collectors.toList()));
		
		return supportedLocales;
	}
	
	private final Locale locale;
	private final boolean acceptableLocale;
	
	protected ContentNegotiationContext(Locale locale, boolean acceptableLocale)
	{
		this.locale = locale;
		this.acceptableLocale = acceptableLocale;
	}

	@Nonnull
	public Locale getLocale()
	{
		return locale;
	}

	public boolean isAcceptableLocale()
	{
		return acceptableLocale;
	}
	
	@Nullable
	public <T> T inContext(Supplier<T> supplier)
	{
		// A context built with a null locale runs the supplier under the English default instead.
		if (locale == null)
		{
			return inDefaultContext(supplier);
		}

		Locale currentLocale = ThreadLocaleManager.getLocale();
		
		try
		{
			ThreadLocaleManager.setLocale(locale);
			
			return supplier.get();
		}
		finally
		{
			// Restoring the previous locale, or removing it when none was set, keeps this locale
			// from leaking into later work on the thread, even when the supplier throws.
			if (currentLocale != null)
			{
				ThreadLocaleManager.setLocale(currentLocale);
			}
			else
			{
				ThreadLocaleManager.removeLocale();
			}
		}
	}
	
	@Nullable
	public <T> T inDefaultContext(Supplier<T> supplier)
	{
		Locale currentLocale = ThreadLocaleManager.getLocale();
		
		try
		{
			ThreadLocaleManager.setLocale(DEFAULT_LOCALE);
			
			return supplier.get();
		}
		finally
		{
			if (currentLocale != null)
			{
				ThreadLocaleManager.setLocale(currentLocale);
			}
			else
			{
				ThreadLocaleManager.removeLocale();
			}
		}		
	}
}
