// Stands in for the document repository's permission service (bean "PermissionService").
package org.alfresco.stub;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.PermissionService;

public class HostPermissionService implements PermissionService {

	@Override
	public void setInheritParentPermissions(NodeRef nodeRef, boolean inheritParentPermissions) {
		throw new UnsupportedOperationException("not in the stand-in yet");
	}

	@Override
	public void deletePermissions(NodeRef nodeRef) {
		throw new UnsupportedOperationException("not in the stand-in yet");
	}

	@Override
	public void setPermission(NodeRef nodeRef, String authority, String permission, boolean allow) {
		throw new UnsupportedOperationException("not in the stand-in yet");
	}
}
