// Stands in for the web framework's I18NUtil: locales.
package org.springframework.extensions.surf.util;

import java.util.Locale;

public final class I18NUtil {

	private I18NUtil() {
	}

	/** "fr_CH" gives the locale of language fr and country CH. */
	public static Locale parseLocale(String localeStr) {
		String[] parts = localeStr.trim().split("_", 3);
		return parts.length == 1 ? new Locale(parts[0])
				: parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0], parts[1], parts[2]);
	}

	public static Locale getLocale() {
		return Locale.getDefault();
	}
}
