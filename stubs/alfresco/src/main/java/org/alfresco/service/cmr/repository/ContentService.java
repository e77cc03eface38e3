// Stands in for the document repository's ContentService: readers and writers of content. The
// host's implementation writes through its content store.
package org.alfresco.service.cmr.repository;

import org.alfresco.service.namespace.QName;

public interface ContentService {

	/** A writer for new content; with a null node the content is bound to no node. */
	ContentWriter getWriter(NodeRef nodeRef, QName propertyQName, boolean update);

	/** A reader of the content that the node's content property (a ContentData) names, or null. */
	ContentReader getReader(NodeRef nodeRef, QName propertyQName);
}
