package eu.valnevan.alfred.inflow.backend.pipeline.alfresco.permissions;

import eu.valnevan.alfred.inflow.model.AccessPermission;
import eu.valnevan.alfred.inflow.model.NodePermissions;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.PermissionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies a document's permissions to its node: the inheritance flag and one allowed entry per
 * access permission.
 */
public class AlfrescoPermissionHandler {

    private static final Logger logger = LoggerFactory.getLogger(AlfrescoPermissionHandler.class);

    private final PermissionService permissionService;
    private final AuthorityService authorityService;

    public AlfrescoPermissionHandler(PermissionService permissionService, AuthorityService authorityService) {
        this.permissionService = permissionService;
        this.authorityService = authorityService;
    }

    /**
     * @param replace true to remove the entries set on the node before, so that only the given ones
     *                remain; false to add the given ones to them
     * @throws IllegalArgumentException for an authority the repository does not know
     */
    public void setPermissions(NodeRef nodeRef, NodePermissions permissions, boolean replace) {
        if (replace) {
            permissionService.deletePermissions(nodeRef);
        }
        permissionService.setInheritParentPermissions(nodeRef, permissions.getInheritsFromParent());
        for (AccessPermission permission : permissions.getAccessPermissions()) {
            if (!authorityService.authorityExists(permission.getAuthority())) {
                throw new IllegalArgumentException("Authority does not exist: '" + permission.getAuthority() + "'");
            }
            logger.debug("Allowing '{}' to '{}' on '{}'", permission.getRole(), permission.getAuthority(), nodeRef);
            permissionService.setPermission(nodeRef, permission.getAuthority(), permission.getRole(), true);
        }
    }
}
