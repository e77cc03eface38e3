// Stands in for the document repository's ClassDefinition: a type or an aspect of the model.
package org.alfresco.service.cmr.dictionary;

import java.util.Map;

import org.alfresco.service.namespace.QName;

public interface ClassDefinition {

	boolean isAspect();

	/** The child associations the class defines, by name. */
	Map<QName, ChildAssociationDefinition> getChildAssociations();
}
