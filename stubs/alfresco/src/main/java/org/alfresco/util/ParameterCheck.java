// Stands in for the document repository's ParameterCheck: checks that an argument was given.
package org.alfresco.util;

public final class ParameterCheck {

	private ParameterCheck() {
	}

	/**
	 * @throws IllegalArgumentException when the value is null
	 */
	public static void mandatory(String paramName, Object value) {
		if (value == null) {
			throw new IllegalArgumentException(paramName + " is a mandatory parameter");
		}
	}
}
