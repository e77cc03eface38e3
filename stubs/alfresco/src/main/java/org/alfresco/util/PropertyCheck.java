// Stands in for the document repository's PropertyCheck: checks that a bean property was set.
package org.alfresco.util;

public final class PropertyCheck {

	private PropertyCheck() {
	}

	/**
	 * @throws IllegalArgumentException when the value is null
	 */
	public static void mandatory(Object target, String propertyName, Object value) {
		if (value == null) {
			throw new IllegalArgumentException(
					"Property '" + propertyName + "' has not been set on " + target.getClass().getName());
		}
	}
}
