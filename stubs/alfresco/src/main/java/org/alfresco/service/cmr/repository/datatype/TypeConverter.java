// Stands in for the document repository's TypeConverter: converts property values to the Java
// type of a data type (d:text String, d:long Long, d:datetime Date, d:category NodeRef).
package org.alfresco.service.cmr.repository.datatype;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ISO8601DateFormat;

public class TypeConverter {

	/** A collection is converted element by element; other data types keep the value. */
	public Object convert(DataTypeDefinition dataType, Object value) {
		if (value instanceof Collection) {
			List<Object> converted = new ArrayList<>();
			for (Object element : (Collection<?>) value) {
				converted.add(convert(dataType, element));
			}
			return converted;
		}
		QName type = dataType.getName();
		if (value == null) {
			return null;
		} else if (DataTypeDefinition.TEXT.equals(type)) {
			return value.toString();
		} else if (DataTypeDefinition.LONG.equals(type)) {
			return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
		} else if (DataTypeDefinition.DATETIME.equals(type)) {
			return value instanceof Date ? value : ISO8601DateFormat.parse(value.toString());
		} else if (DataTypeDefinition.CATEGORY.equals(type)) {
			return value instanceof NodeRef ? value : new NodeRef(value.toString());
		}
		return value;
	}

	/** The value as a collection of that class: a collection's elements, or the one value. */
	@SuppressWarnings("unchecked")
	public <T> Collection<T> getCollection(Class<T> c, Object value) {
		if (value == null) {
			return Collections.emptyList();
		}
		Collection<?> values = value instanceof Collection ? (Collection<?>) value : List.of(value);
		List<T> ret = new ArrayList<>();
		for (Object element : values) {
			ret.add(element == null || c.isInstance(element) ? (T) element
					: c == NodeRef.class ? (T) new NodeRef(element.toString()) : c.cast(element));
		}
		return ret;
	}
}
