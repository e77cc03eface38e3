// Stands in for the document repository's node locator service (bean "nodeLocatorService"): the
// "companyhome" locator.
package org.alfresco.stub;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.db.DbNodeServiceImpl;
import org.alfresco.repo.nodelocator.NodeLocatorService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;

public class HostNodeLocatorService implements NodeLocatorService {

	private NodeService nodeService;

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	@Override
	public NodeRef getNode(String locatorName, NodeRef source, Map<String, Serializable> params) {
		// Any other locator name gives null in this stub, unlike Alfresco, which throws
		// IllegalArgumentException for a name with no registered locator.
		if (!"companyhome".equals(locatorName)) {
			return null;
		}
		List<ChildAssociationRef> companyHome = nodeService.getChildAssocs(
				nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE), ContentModel.ASSOC_CHILDREN,
				DbNodeServiceImpl.COMPANY_HOME);
		return companyHome.isEmpty() ? null : companyHome.get(0).getChildRef();
	}
}
