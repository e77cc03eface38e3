// Stands in for the document repository's ContentStore: keeps content by content URL.
package org.alfresco.repo.content;

import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentWriter;

public interface ContentStore {

	boolean isContentUrlSupported(String contentUrl);

	boolean isWriteSupported();

	long getSpaceFree();

	long getSpaceTotal();

	String getRootLocation();

	boolean exists(String contentUrl);

	ContentReader getReader(String contentUrl);

	ContentWriter getWriter(ContentContext context);

	boolean delete(String contentUrl);
}
