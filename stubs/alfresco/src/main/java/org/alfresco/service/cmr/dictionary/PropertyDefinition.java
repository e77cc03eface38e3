// Stands in for the document repository's PropertyDefinition: a property's data type and
// multiplicity.
package org.alfresco.service.cmr.dictionary;

public interface PropertyDefinition {

	DataTypeDefinition getDataType();

	boolean isMultiValued();
}
