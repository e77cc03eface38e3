// Stands in for the document repository's ContentIOException: content could not be read or written.
package org.alfresco.service.cmr.repository;

public class ContentIOException extends RuntimeException {

	public ContentIOException(String message) {
		super(message);
	}

	public ContentIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
