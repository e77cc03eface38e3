// Stands in for the document repository's ContentStreamListener: told when a content stream closes.
package org.alfresco.service.cmr.repository;

public interface ContentStreamListener {

	void contentStreamClosed() throws ContentIOException;
}
