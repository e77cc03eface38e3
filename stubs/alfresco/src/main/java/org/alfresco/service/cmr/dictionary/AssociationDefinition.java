// Stands in for the document repository's AssociationDefinition: an association type of the model.
package org.alfresco.service.cmr.dictionary;

import org.alfresco.service.namespace.QName;

public interface AssociationDefinition {

	QName getName();
}
