// Stands in for the document repository's permission service (bean "PermissionService"): per node,
// whether it inherits its parent's permissions and the entries set on it, in memory.
package org.alfresco.stub;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.PermissionService;

public class HostPermissionService implements PermissionService {

	private final Map<NodeRef, Boolean> inherits = new ConcurrentHashMap<>();
	private final Map<NodeRef, Set<String>> entries = new ConcurrentHashMap<>();

	@Override
	public void setInheritParentPermissions(NodeRef nodeRef, boolean inheritParentPermissions) {
		inherits.put(nodeRef, inheritParentPermissions);
	}

	@Override
	public void deletePermissions(NodeRef nodeRef) {
		entries.remove(nodeRef);
	}

	@Override
	public void setPermission(NodeRef nodeRef, String authority, String permission, boolean allow) {
		entries.computeIfAbsent(nodeRef, key -> ConcurrentHashMap.newKeySet())
				.add(authority + " " + permission + (allow ? " ALLOWED" : " DENIED"));
	}

	/** True unless switched off for the node. */
	public boolean getInheritParentPermissions(NodeRef nodeRef) {
		return inherits.getOrDefault(nodeRef, true);
	}

	/** The entries set on the node itself: "authority permission ALLOWED" (or DENIED). */
	public Set<String> getSetPermissions(NodeRef nodeRef) {
		return entries.getOrDefault(nodeRef, Set.of());
	}
}
