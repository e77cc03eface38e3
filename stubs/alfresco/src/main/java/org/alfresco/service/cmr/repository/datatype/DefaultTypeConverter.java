// Stands in for the document repository's DefaultTypeConverter: the shared TypeConverter.
package org.alfresco.service.cmr.repository.datatype;

public class DefaultTypeConverter extends TypeConverter {

	public static final TypeConverter INSTANCE = new DefaultTypeConverter();
}
