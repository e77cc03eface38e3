// Stands in for the document repository's NodeLocatorService: well-known nodes by a locator name.
package org.alfresco.repo.nodelocator;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;

public interface NodeLocatorService {

	/** "companyhome" gives the company home folder; null for an unknown locator. */
	NodeRef getNode(String locatorName, NodeRef source, Map<String, Serializable> params);
}
