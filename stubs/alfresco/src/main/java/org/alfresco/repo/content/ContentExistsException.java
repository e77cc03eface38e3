// Stands in for the document repository's ContentExistsException: new content asked for a URL that
// the store already holds.
package org.alfresco.repo.content;

import org.alfresco.service.cmr.repository.ContentIOException;

public class ContentExistsException extends ContentIOException {

	public ContentExistsException(ContentStore contentStore, String contentUrl) {
		super("Content with the given URL already exists in the store: store=" + contentStore.getClass().getName()
				+ ", url=" + contentUrl);
	}
}
