// Stands in for the document repository's ContentContext: what a store is told about new content.
package org.alfresco.repo.content;

import org.alfresco.service.cmr.repository.ContentReader;

public class ContentContext {

	private final ContentReader existingContentReader;
	private final String contentUrl;

	/** @param contentUrl the URL wanted for the new content, or null for one of the store's choice */
	public ContentContext(ContentReader existingContentReader, String contentUrl) {
		this.existingContentReader = existingContentReader;
		this.contentUrl = contentUrl;
	}

	public ContentReader getExistingContentReader() {
		return existingContentReader;
	}

	public String getContentUrl() {
		return contentUrl;
	}
}
