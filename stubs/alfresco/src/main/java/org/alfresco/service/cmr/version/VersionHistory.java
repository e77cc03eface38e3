// Stands in for the document repository's VersionHistory: the versions of one node.
package org.alfresco.service.cmr.version;

import java.util.Collection;

public interface VersionHistory {

	Version getHeadVersion();

	Collection<Version> getAllVersions();

	/** @throws VersionDoesNotExistException when no version has that label */
	Version getVersion(String versionLabel);
}
