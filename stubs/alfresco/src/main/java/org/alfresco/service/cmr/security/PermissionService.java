// Stands in for the document repository's PermissionService: the permissions set on a node.
package org.alfresco.service.cmr.security;

import org.alfresco.service.cmr.repository.NodeRef;

public interface PermissionService {

	void setInheritParentPermissions(NodeRef nodeRef, boolean inheritParentPermissions);

	/** Removes every permission set on the node itself. */
	void deletePermissions(NodeRef nodeRef);

	void setPermission(NodeRef nodeRef, String authority, String permission, boolean allow);
}
