// Stand-in for the module com.e1c.g5i18n, which no registry serves: keeps one locale per thread.
package com.e1c.g5.i18n;

import java.util.Locale;

public final class ThreadLocaleManager
{
	private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

	/**
	 * Returns the current thread's locale, or null where it has none.
	 */
	public static Locale getLocale()
	{
		return LOCALE.get();
	}

	public static void setLocale(Locale locale)
	{
		LOCALE.set(locale);
	}

	public static void removeLocale()
	{
		LOCALE.remove();
	}

	private ThreadLocaleManager()
	{
	}
}
