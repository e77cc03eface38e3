// Stands in for the document repository's ISO8601DateFormat: parses ISO 8601 dates and times.
package org.alfresco.util;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.alfresco.error.AlfrescoRuntimeException;

public final class ISO8601DateFormat {

	private ISO8601DateFormat() {
	}

	/**
	 * "2020-01-31T10:15:30.000+01:00", "2020-01-31T10:15:30Z" or "2020-01-31" (midnight UTC).
	 *
	 * @throws AlfrescoRuntimeException for any other text
	 */
	public static Date parse(String isoDate) {
		try {
			if (isoDate.length() == 10) {
				return Date.from(LocalDate.parse(isoDate).atStartOfDay(ZoneOffset.UTC).toInstant());
			}
			return Date.from(OffsetDateTime.parse(isoDate).toInstant());
		} catch (DateTimeParseException e) {
			throw new AlfrescoRuntimeException("Failed to parse date " + isoDate, e);
		}
	}
}
