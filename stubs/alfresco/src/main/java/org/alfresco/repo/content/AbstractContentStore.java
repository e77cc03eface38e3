// Stands in for the document repository's AbstractContentStore: the base of content stores.
// getWriter checks the wanted URL and hands on to getWriterInternal; exists asks a reader.
package org.alfresco.repo.content;

import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentWriter;

public abstract class AbstractContentStore implements ContentStore {

	/**
	 * @param newContentUrl the URL wanted by the caller, or null: the store chooses one
	 */
	protected abstract ContentWriter getWriterInternal(ContentReader existingContentReader, String newContentUrl);

	@Override
	public ContentWriter getWriter(ContentContext context) {
		String contentUrl = context.getContentUrl();
		if (contentUrl != null) {
			if (!isContentUrlSupported(contentUrl)) {
				throw new UnsupportedContentUrlException(this, contentUrl);
			}
			if (exists(contentUrl)) {
				throw new ContentExistsException(this, contentUrl);
			}
		}
		return getWriterInternal(context.getExistingContentReader(), contentUrl);
	}

	@Override
	public boolean exists(String contentUrl) {
		return getReader(contentUrl).exists();
	}

	@Override
	public boolean isWriteSupported() {
		return false;
	}

	@Override
	public boolean delete(String contentUrl) {
		throw new UnsupportedOperationException();
	}

	/** -1: not known */
	@Override
	public long getSpaceFree() {
		return -1L;
	}

	/** -1: not known */
	@Override
	public long getSpaceTotal() {
		return -1L;
	}

	@Override
	public String getRootLocation() {
		return ".";
	}
}
