// Stands in for the document repository's NamespaceException: an unknown namespace prefix.
package org.alfresco.service.namespace;

public class NamespaceException extends RuntimeException {

	public NamespaceException(String message) {
		super(message);
	}
}
