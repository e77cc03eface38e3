// Stands in for the document repository's node DAO (bean "nodeDAO").
package org.alfresco.stub;

import org.alfresco.repo.domain.node.NodeDAO;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.Pair;

public class HostNodeDAO implements NodeDAO {

	@Override
	public Pair<Long, NodeRef> getNodePair(NodeRef nodeRef) {
		throw new UnsupportedOperationException("not in the stand-in yet");
	}

	@Override
	public void setChildAssocIndex(Long parentNodeId, Long childNodeId, QName assocTypeQName, QName assocQName,
			int index) {
		throw new UnsupportedOperationException("not in the stand-in yet");
	}
}
