// Stands in for the document repository's Version: one version of a node, kept as a frozen copy.
package org.alfresco.service.cmr.version;

import java.io.Serializable;

import org.alfresco.service.cmr.repository.NodeRef;

public interface Version {

	String getVersionLabel();

	/** The frozen copy of the node at this version. */
	NodeRef getFrozenStateNodeRef();

	/** A property of the version, e.g. "frozenNodeRef" (the versioned node). */
	Serializable getVersionProperty(String name);
}
