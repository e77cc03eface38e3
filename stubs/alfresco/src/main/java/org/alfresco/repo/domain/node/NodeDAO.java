// Stands in for the document repository's NodeDAO: nodes by their database id, and the order of
// child associations.
package org.alfresco.repo.domain.node;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.Pair;

public interface NodeDAO {

	/** @return the node's database id and reference, or null */
	Pair<Long, NodeRef> getNodePair(NodeRef nodeRef);

	/** Sets the index that orders the association among its parent's children. */
	void setChildAssocIndex(Long parentNodeId, Long childNodeId, QName assocTypeQName, QName assocQName,
			int index);
}
