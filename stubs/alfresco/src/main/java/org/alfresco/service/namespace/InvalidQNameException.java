// Stands in for the document repository's InvalidQNameException: a name that is no qualified name.
package org.alfresco.service.namespace;

public class InvalidQNameException extends RuntimeException {

	public InvalidQNameException(String message, Throwable cause) {
		super(message, cause);
	}
}
