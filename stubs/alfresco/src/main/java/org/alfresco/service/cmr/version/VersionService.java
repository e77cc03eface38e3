// Stands in for the document repository's VersionService: versions of versionable nodes.
package org.alfresco.service.cmr.version;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;

public interface VersionService {

	/**
	 * @param versionProperties "versionType" (a VersionType), "description", and other properties
	 *                          kept with the version
	 */
	Version createVersion(NodeRef nodeRef, Map<String, Serializable> versionProperties);

	/** @return null when the node has no versions */
	VersionHistory getVersionHistory(NodeRef nodeRef);
}
