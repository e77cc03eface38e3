// Stands in for the document repository's ChildAssociationDefinition: a child association type.
package org.alfresco.service.cmr.dictionary;

public interface ChildAssociationDefinition extends AssociationDefinition {
}
