// Stands in for the document repository's NamespaceService: the namespace URI of a prefix.
package org.alfresco.service.namespace;

public interface NamespaceService {

	String CONTENT_MODEL_1_0_URI = "http://www.alfresco.org/model/content/1.0";

	/** @throws NamespaceException for a prefix the host does not know */
	String getNamespaceURI(String prefix) throws NamespaceException;
}
