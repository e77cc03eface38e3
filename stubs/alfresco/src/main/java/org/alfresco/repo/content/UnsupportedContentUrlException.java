// Stands in for the document repository's UnsupportedContentUrlException: no store takes the URL.
package org.alfresco.repo.content;

import org.alfresco.service.cmr.repository.ContentIOException;

public class UnsupportedContentUrlException extends ContentIOException {

	public UnsupportedContentUrlException(ContentStore contentStore, String contentUrl) {
		super("The content URL is not supported by the content store: store=" + contentStore.getClass().getName()
				+ ", url=" + contentUrl);
	}
}
