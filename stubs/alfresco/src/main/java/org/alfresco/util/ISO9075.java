// Stands in for the document repository's ISO9075: the _xHHHH_ escapes of characters in XML names.
package org.alfresco.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ISO9075 {

	private static final Pattern ESCAPE = Pattern.compile("_x([0-9A-Fa-f]{4})_");

	private ISO9075() {
	}

	/** "My_x0020_Folder" gives "My Folder". */
	public static String decode(String toDecode) {
		Matcher matcher = ESCAPE.matcher(toDecode);
		StringBuilder decoded = new StringBuilder();
		while (matcher.find()) {
			matcher.appendReplacement(decoded,
					Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(matcher.group(1), 16))));
		}
		matcher.appendTail(decoded);
		return decoded.toString();
	}
}
