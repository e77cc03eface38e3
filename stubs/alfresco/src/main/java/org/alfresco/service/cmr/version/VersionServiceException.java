// Stands in for the document repository's VersionServiceException: a version operation failed.
package org.alfresco.service.cmr.version;

public class VersionServiceException extends RuntimeException {

	public VersionServiceException(String message) {
		super(message);
	}
}
