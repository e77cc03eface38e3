// Stands in for the document repository's VersionDoesNotExistException: no version has that label.
package org.alfresco.service.cmr.version;

public class VersionDoesNotExistException extends RuntimeException {

	public VersionDoesNotExistException(String message) {
		super(message);
	}
}
