// Stands in for the document repository's multilingual text: one value per locale.
package org.alfresco.service.cmr.repository;

import java.util.HashMap;
import java.util.Locale;

import org.springframework.extensions.surf.util.I18NUtil;

public class MLText extends HashMap<Locale, String> {

	public MLText() {
	}

	public MLText(Locale locale, String value) {
		put(locale, value);
	}

	/** The value of the current locale, else of its language, else any value. */
	public String getDefaultValue() {
		Locale locale = I18NUtil.getLocale();
		if (containsKey(locale)) {
			return get(locale);
		}
		Locale language = new Locale(locale.getLanguage());
		if (containsKey(language)) {
			return get(language);
		}
		return isEmpty() ? null : values().iterator().next();
	}
}
