// Stands in for the document repository's node DAO (bean "nodeDAO"): nodes by their database id
// (sys:node-dbid) and the order of child associations, over the in-memory node service.
package org.alfresco.stub;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.domain.node.NodeDAO;
import org.alfresco.repo.node.db.DbNodeServiceImpl;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.Pair;

public class HostNodeDAO implements NodeDAO {

	private DbNodeServiceImpl nodeService;

	public void setNodeService(DbNodeServiceImpl nodeService) {
		this.nodeService = nodeService;
	}

	@Override
	public Pair<Long, NodeRef> getNodePair(NodeRef nodeRef) {
		return nodeService.exists(nodeRef)
				? new Pair<>((Long) nodeService.getProperty(nodeRef, ContentModel.PROP_NODE_DBID), nodeRef)
				: null;
	}

	@Override
	public void setChildAssocIndex(Long parentNodeId, Long childNodeId, QName assocTypeQName, QName assocQName,
			int index) {
		nodeService.setChildAssocIndex(new ChildAssociationRef(assocTypeQName, nodeService.getNodeRef(parentNodeId),
				assocQName, nodeService.getNodeRef(childNodeId)), index);
	}
}
