// Stands in for the document repository's ParameterCheck: checks that an argument was given.
package org.alfresco.util;

import java.util.Collection;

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

	/**
	 * @throws IllegalArgumentException when the collection is null or empty
	 */
	public static void mandatoryCollection(String paramName, Collection<?> collection) {
		if (collection == null || collection.isEmpty()) {
			throw new IllegalArgumentException(paramName + " must contain at least one item");
		}
	}
}
