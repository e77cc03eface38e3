// Stands in for the document repository's content service: hands out writers of its content store
// ("store"; a module may put its own store in place of the host's file content store), and readers
// of the content that a node's content property names.
package org.alfresco.stub;

import org.alfresco.repo.content.ContentContext;
import org.alfresco.repo.content.ContentStore;
import org.alfresco.service.cmr.repository.ContentData;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;

public class HostContentService implements ContentService {

	private ContentStore store;
	private NodeService nodeService;

	public void setStore(ContentStore store) {
		this.store = store;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	/** A writer of new content in the store, at a URL of the store's choice. */
	@Override
	public ContentWriter getWriter(NodeRef nodeRef, QName propertyQName, boolean update) {
		return store.getWriter(new ContentContext(null, null));
	}

	@Override
	public ContentReader getReader(NodeRef nodeRef, QName propertyQName) {
		Object content = nodeService.getProperty(nodeRef, propertyQName);
		return content instanceof ContentData ? store.getReader(((ContentData) content).getContentUrl()) : null;
	}
}
