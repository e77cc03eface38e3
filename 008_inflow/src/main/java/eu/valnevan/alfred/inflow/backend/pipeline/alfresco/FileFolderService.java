/*
 * Wraps Alfresco NodeService and NodeLocatorService lookups. It walks a folder path down from
 * Company Home by child name, optionally creating missing folders, and fetches or creates a single
 * child by association type and child QName. Company Home is resolved through the node locator on
 * first use and cached in the instance. getOrCreateChild goes through
 * getUniqueChildByAssocTypeAndChildQName, so more than one matching child throws instead of one
 * being picked.
 */
package eu.valnevan.alfred.inflow.backend.pipeline.alfresco;

import eu.valnevan.alfred.inflow.utils.StringUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.nodelocator.NodeLocatorService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.QNamePattern;
import org.alfresco.service.namespace.RegexQNamePattern;

public class FileFolderService {

    private final NodeService nodeService;

    private final NodeLocatorService nodeLocatorService;

    private NodeRef companyHome;

    public FileFolderService(NodeService nodeService, NodeLocatorService nodeLocatorService) {
        this.nodeService = nodeService;
        this.nodeLocatorService = nodeLocatorService;
    }

    public NodeRef getFolderByDisplayPath(String[] path) {
        return getFolderByDisplayPath(path, false);
    }

    public NodeRef getFolderByDisplayPath(String[] path, boolean create) {
        // An empty path returns Company Home itself; each element is matched by cm:name under a
        // contains association.
        NodeRef cursor = getCompanyHome();
        for (String folder : path) {
            NodeRef child = nodeService.getChildByName(cursor, ContentModel.ASSOC_CONTAINS, folder);
            if (child != null) {
                cursor = child;
            } else {
                if (!create) {
                    // Without create, the first missing folder ends the walk with null and nothing
                    // is created.
                    return null;
                }
                Map<QName, Serializable> folderProp = new HashMap<>();
                folderProp.put(ContentModel.PROP_NAME, folder);
                // The new folder gets cm:name and a cm-namespace QName built from the same text,
                // and the walk continues inside it. E.g. ["a","b"] with only "a" present creates
                // "b" under "a" and returns it.
                cursor = nodeService.createNode(cursor, ContentModel.ASSOC_CONTAINS,
                        QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, folder), ContentModel.TYPE_FOLDER,
                        folderProp).getChildRef();
            }
        }

        return cursor;
    }

    public NodeRef getChildByName(NodeRef parent, QName assocTypeQName, String name) {
        // Null or empty names return null without querying the node service.
        if (StringUtils.nullOrEmpty(name)) {
            return null;
        } else {
            return nodeService.getChildByName(parent, assocTypeQName, name);
        }
    }

    public NodeRef getCompanyHome() {
        if (companyHome == null) {
            // Resolved only while the cache is null, so the locator is consulted once per
            // instance.
            companyHome = nodeLocatorService.getNode("companyhome", null, null);
        }
        return companyHome;
    }

    public NodeRef getOrCreateChild(NodeRef parent, QName assocTypeQName, QName childQName, QName childTypeQName) {
        NodeRef existing = getUniqueChildByAssocTypeAndChildQName(parent, assocTypeQName, childQName);
        if (existing != null) {
            return existing;
        }
        // The child is created without properties.
        return nodeService.createNode(parent, assocTypeQName, childQName, childTypeQName).getChildRef();

    }


    public NodeRef getUniqueChildByChildQName(NodeRef parent, QNamePattern childQName) {
        // MATCH_ALL makes any association type count, so only the child QName narrows the match.
        return getUniqueChildByAssocTypeAndChildQName(parent, RegexQNamePattern.MATCH_ALL, childQName);
    }

    /**
     * Return the unique child matching the AssocTypeQName and ChildQName.
     * <p>
     * An exception is thrown when multiple children match. If no child matching can be found, null is returned.
     *
     * @param parent The current parent
     * @param assocTypeQName The association type
     * @param childQName The child name
     * @return The matching child node if it exists, null otherwise.
     */
    public NodeRef getUniqueChildByAssocTypeAndChildQName(NodeRef parent, QNamePattern assocTypeQName,
            QNamePattern childQName) {
        Collection<ChildAssociationRef> children = nodeService.getChildAssocs(parent, assocTypeQName, childQName);
        // No matches give null, more than one throws with all matches listed, and exactly one
        // returns its child ref.
        if (children == null || children.isEmpty()) {
            return null;
        }
        if (children.size() > 1) {
            String message = "Parent '" + parent + "' has multiple children matching AssocTypeQName '"
                    + assocTypeQName.toString() + "' and ChildQName '" + childQName.toString() + "'. Matches: "
                    + StringUtils.toString(children, ", ");
            throw new IllegalStateException(message);
        }

        return children.iterator().next()
                .getChildRef();
    }

}
