// Stands in for the document repository's general runtime exception.
package org.alfresco.error;

public class AlfrescoRuntimeException extends RuntimeException {

	public AlfrescoRuntimeException(String message) {
		super(message);
	}

	public AlfrescoRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
