package eu.valnevan.alfred.inflow.backend.pipeline.alfresco.associations;

import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.TypeConverter;
import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.policy.AlfrescoPolicyFilter;
import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.rules.AlfrescoRuleFilter;
import eu.valnevan.alfred.inflow.model.associations.Ancestor;
import eu.valnevan.alfred.inflow.model.associations.QNamePathMatch;
import eu.valnevan.alfred.inflow.model.policy.PolicyFilter;
import eu.valnevan.alfred.inflow.model.rules.RuleFilter;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.alfresco.util.ISO9075;
import org.alfresco.util.ParameterCheck;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks, moves and creates the chain of ancestor nodes under a store root, reusing existing nodes
 * by node ref or by QName.
 */
public class AlfrescoAncestorHandler {

    private static final Logger logger = LoggerFactory.getLogger(AlfrescoAncestorHandler.class);
    private final NodeService nodeService;
    private final AlfrescoPolicyFilter policyFilter;
    private final AlfrescoRuleFilter ruleFilter;
    private final TypeConverter typeConverter;

    public AlfrescoAncestorHandler(
        NodeService nodeService,
        AlfrescoPolicyFilter policyFilter,
        AlfrescoRuleFilter ruleFilter,
        TypeConverter typeConverter) {
        this.nodeService = nodeService;
        this.policyFilter = policyFilter;
        this.ruleFilter = ruleFilter;
        this.typeConverter = typeConverter;
    }

    /**
     * For the given ancestors (actual nodes with a known identifier):
     * <ul>
     *     <li>Go stepwise from the beginning to the end</li>
     *     <li>At each step, get the existing child (or create it if createIfNotExist, using {@link Ancestor#getChildRef()})</li>
     *     <li>Continue: descend stepwise into the children and return the id of the last ancestor</li>
     * </ul>
     * Returns null if a child does not exist and createIfNotExist is false.
     */
    public String getOrCreateAncestors(
        List<Ancestor> ancestors,
        PolicyFilter disablePolicyFilter,
        RuleFilter disableRuleFilter,
        boolean createIfNotExist) {
        // Rejects a null or empty list before the first ancestor is read for the store.
        ParameterCheck.mandatoryCollection("ancestors", ancestors);

        // Actual root node
        Iterator<Ancestor> it = ancestors.iterator();
        // The walk starts at the store root. Each ancestor's child data describes the next level
        // down, and the last ancestor's child data is never used. With three ancestors: two child
        // steps below the root, and the node reached after the second is returned.
        NodeRef parent = this.nodeService.getRootNode(extractStoreRef(ancestors));

        // Disable policies and rules as requested
        this.policyFilter.disablePolicies(disablePolicyFilter);
        this.ruleFilter.disableRules(disableRuleFilter);

        // Descend from the root node
        while (it.hasNext()) {
            Ancestor ancestor = it.next();

            // Sanity check: the current parent must exist
            if (!this.nodeService.exists(parent)) {
                throw new IllegalStateException("Ancestor '" + parent + "' should exist at this point");
            }

            // Last one: do not create/move it
            if (!it.hasNext()) {
                return parent.toString();
            }

            // Is there already a child we can use?
            QName childAssocType = this.typeConverter.toQName(ancestor.getChildAssocType());
            QName childAssocQName = this.typeConverter.toQName(ancestor.getChildAssocName());

            // Locate by node ref (moving it under this parent if needed) or by QName
            NodeRef hypotheticalChildNodeRef = TypeConverter.toNodeRef(ancestor.getChildRef());
            // A child ref is required at every level, even when createIfNotExist is false.
            Objects.requireNonNull(hypotheticalChildNodeRef);
            // Locating can move an existing node by ref under this parent.
            NodeRef existing = locateExistingChild(parent, hypotheticalChildNodeRef, childAssocType, childAssocQName,
                ancestor.getQNamePathMatch());

            if (existing == null) {
                if (!createIfNotExist) {
                    // Returns without creating anything at this level; nodes moved or created at
                    // earlier levels stay in place.
                    return null;
                }

                // Create it with the predefined noderef
                existing = createNodeWithPredefinedNodeRef(hypotheticalChildNodeRef, parent,
                    this.typeConverter.toQName(ancestor.getChildAssocType()),
                    childAssocQName,
                    this.typeConverter.toQName(ancestor.getChildType()));
            }

            // Sanity check after the creation/location
            if (existing == null) {
                throw new IllegalStateException(
                    "Ancestor child should have been located or created by now: " + ancestor);
            }

            // Set parent for next iteration
            parent = existing;
        }

        // Only reachable if the loop ends without returning, which a non-empty list never does,
        // because the last element returns.
        throw new IllegalStateException("Please contact your system administrator");
    }

    /**
     * A null or empty parent string gives null. A child found by node ref may be moved under the
     * parent as a side effect.
     */
    public String locateExistingChild(String parent, Ancestor ancestor) {
        ParameterCheck.mandatory("ancestor", ancestor);

        NodeRef parentRef = TypeConverter.toNodeRef(parent);
        NodeRef hypotheticalChildRef = TypeConverter.toNodeRef(ancestor.getChildRef());

        QName childAssocType = this.typeConverter.toQName(ancestor.getChildAssocType());
        QName childAssocQName = this.typeConverter.toQName(ancestor.getChildAssocName());
        NodeRef ret = locateExistingChild(parentRef, hypotheticalChildRef, childAssocType, childAssocQName,
            ancestor.getQNamePathMatch());
        return TypeConverter.toString(ret);
    }

    /**
     * Finds a child that corresponds to the given data, if any: first, by node ref and then, if not found, by QName.
     */
    private NodeRef locateExistingChild(NodeRef parent, NodeRef hypotheticalChildNodeRef, QName childAssocType,
        QName childAssocQName, QNamePathMatch qNamePathMatch) {
        if (parent == null) {
            return null;
        }

        // If found by noderef, return it
        NodeRef existing = locateChildByNodeRef(parent, hypotheticalChildNodeRef, childAssocType, childAssocQName);
        // Node ref first, so a known node is pulled back under this parent rather than a namesake
        // being reused.
        if (existing == null) {
            // Fall back to locating by QName
            existing = locateChildByQName(parent, childAssocQName, qNamePathMatch);
        }

        //If still not found, then a new node may be created; risk of creating duplicates.
        return existing;
    }

    private StoreRef extractStoreRef(List<Ancestor> ancestors) {
        ParameterCheck.mandatoryCollection("ancestors", ancestors);
        // The first ancestor's ref determines the store
        NodeRef sourceRootNode = TypeConverter.toNodeRef(ancestors.get(0).getRef());
        // The first ancestor's ref is mandatory; only its store is used.
        Objects.requireNonNull(sourceRootNode);
        return sourceRootNode.getStoreRef();
    }

    /**
     * Locates the child with the given {@link NodeRef}, if it exists and is not deleted.
     * <br/>
     * If its primary parent differs from the given parent, it is moved under the given parent using the given
     * association type and QName.
     *
     * @param parent parent the child should be located under
     * @param child child to find
     * @param childAssocType {@link ChildAssociationRef#getTypeQName()} to use when moving
     * @param childAssocQName {@link ChildAssociationRef#getQName()} to use when moving
     * @return child with the given {@link NodeRef} (or null if not found)
     */
    private NodeRef locateChildByNodeRef(NodeRef parent, NodeRef child, QName childAssocType, QName childAssocQName) {
        // A node whose status is deleted counts as missing, just like a non-existent one.
        if (!this.nodeService.exists(child) || (this.nodeService.getNodeStatus(child) != null
            && this.nodeService.getNodeStatus(child).isDeleted())) {
            return null;
        }
        ChildAssociationRef actualChildAssoc = this.nodeService.getPrimaryParent(child);
        NodeRef actualParent = actualChildAssoc.getParentRef();

        // The move uses the given association type and QName, even when called through the public
        // lookup.
        if (!parent.equals(actualParent)) {
            this.nodeService.moveNode(child, parent, childAssocType, childAssocQName);
        }

        return child;
    }

    private NodeRef locateChildByQName(NodeRef parent, QName childAssocQName, QNamePathMatch qNamePathMatch) {
        // Child associations of any type whose QName matches the decoded name
        List<ChildAssociationRef> childAssocs = this.nodeService
            .getChildAssocs(parent, RegexQNamePattern.MATCH_ALL, decodeQName(childAssocQName));
        if (childAssocs == null || childAssocs.isEmpty()) {
            return null;
        }
        for (ChildAssociationRef childAssoc : childAssocs) {
            NodeRef child = childAssoc.getChildRef();
            // A QName hit alone is not enough; the first child passing shouldUseQNameMatch wins.
            if (shouldUseQNameMatch(child, qNamePathMatch)) {
                logger.debug(
                    "Parent ('{}') already contains child ('{}') with matching QName and this match should be used. "
                        + "ChildAssociationRef used: {}", parent, child, childAssoc);
                return child;
            }
        }
        return null;
    }

    private boolean shouldUseQNameMatch(NodeRef nodeRef, QNamePathMatch qNamePathMatch) {
        logger.debug("shouldUseQNameMatch: nodeRef '{}', qNamePathMatch '{}'", nodeRef, qNamePathMatch);
        // Without match criteria, a QName match is never reused.
        if (qNamePathMatch == null) {
            return false;
        }

        Map<QName, Serializable> properties = this.nodeService.getProperties(nodeRef);

        Optional<Long> maxNodeId = qNamePathMatch.getMaxNodeId();
        // Either criterion suffices. With maxNodeId 1000, dbid 999 qualifies and 1000 does not.
        if (maxNodeId.isPresent()) {
            // Actual nodeDbid has to be smaller than specified maxNodeId
            Long nodeDbid = (Long) properties.get(ContentModel.PROP_NODE_DBID);
            if (nodeDbid != null && nodeDbid < maxNodeId.get()) {
                return true;
            }
        }

        if (!qNamePathMatch.getCreators().isEmpty()) {
            String actualCreator = (String) properties.get(ContentModel.PROP_CREATOR);
            for (String creator : qNamePathMatch.getCreators()) {
                if (Objects.equals(actualCreator, creator)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Creates a node using a predefined {@link NodeRef#getId()}, under the given parent and with the specified name as
     * well as node type QName.
     */
    private NodeRef createNodeWithPredefinedNodeRef(NodeRef predefinedNodeRef, NodeRef parentRef,
        QName assocTypeQName, QName assocQName, QName nodeTypeQName) {
        // The uuid and store properties make the repository assign the predefined ref. Map.of
        // rejects null values, so these parts must be non-null.
        Map<QName, Serializable> props = Map.of(
            ContentModel.PROP_NODE_UUID, predefinedNodeRef.getId(),
            ContentModel.PROP_STORE_PROTOCOL, predefinedNodeRef.getStoreRef().getProtocol(),
            ContentModel.PROP_STORE_IDENTIFIER, predefinedNodeRef.getStoreRef().getIdentifier());
        NodeRef createdNode = this.nodeService
            .createNode(parentRef, assocTypeQName, assocQName, nodeTypeQName, props)
            .getChildRef();
        // Verifies the repository honoured the predefined ref; a different ref throws.
        if (!predefinedNodeRef.equals(createdNode)) {
            throw new IllegalStateException(
                "A node with UUID '" + predefinedNodeRef + "' should have been created but the UUID was: '"
                    + createdNode + "'");
        }
        return createdNode;
    }

    /**
     * Converts back a QName (contents only) to a value suitable for searching (decodes).
     */
    private static QName decodeQName(QName qName) {
        // Only the local name is decoded; the namespace URI is kept unchanged.
        String decodedLocalName = ISO9075.decode(qName.getLocalName());
        return QName.createQName(qName.getNamespaceURI(), decodedLocalName);
    }
}
