// Stands in for the document repository's DictionaryService: the content model's classes and
// properties.
package org.alfresco.service.cmr.dictionary;

import org.alfresco.service.namespace.QName;

public interface DictionaryService {

	/** @return null for a property the model does not define */
	PropertyDefinition getProperty(QName propertyName);

	/** @return the type or aspect, or null when the model does not define it */
	ClassDefinition getClass(QName className);

	/** @return the aspect, or null when the model defines no aspect of that name */
	ClassDefinition getAspect(QName aspectName);
}
