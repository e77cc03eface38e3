package eu.valnevan.alfred.inflow.backend.pipeline.alfresco;

import eu.valnevan.alfred.inflow.backend.pipeline.util.VersionLabelComparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.model.ContentModel;
import org.alfresco.model.ForumModel;
import org.alfresco.repo.domain.node.NodeDAO;
import org.alfresco.repo.policy.PolicyScope;
import org.alfresco.repo.version.Version2Model;
import org.alfresco.repo.version.Version2ServiceImpl;
import org.alfresco.repo.version.common.VersionUtil;
import org.alfresco.service.cmr.dictionary.ClassDefinition;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.version.ReservedVersionNameException;
import org.alfresco.service.cmr.version.Version;
import org.alfresco.service.cmr.version.VersionServiceException;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.alfresco.util.ParameterCheck;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom subclass of Version2ServiceImpl with support for custom version labels.
 *
 * <p>
 * When a {@code versionLabel} version property is given, it is used as the label of the new version instead of the
 * label calculated by Alfresco. If that label is lower than the label of the previous head version, the version
 * creation logic takes the following steps:
 * <ol>
 * <li>Revert the properties, aspects and associations of the working node to those of the head version, keeping its
 * original {@code cm:versionLabel}.
 * <li>Change the DB index of the version child associations so that they are ordered by version label, and the newly
 * introduced version is not treated as the most recent version created.
 * </ol>
 *
 * @see VersionLabelComparator
 */
public class InflowVersionService extends Version2ServiceImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(InflowVersionService.class);
    /**
     * Key that carries a custom label from createVersion to createNewVersion. createNewVersion
     * removes it again, so it is never stored as a version property.
     */
    private static final String CUSTOM_VERSION_LABEL_TAG = "inflow-backend.versions.versionLabel";

    private final VersionLabelComparator versionLabelComparator = new VersionLabelComparator();

    private NodeDAO nodeDAO;

    /**
     * NodeDAO is needed only to rewrite child association indexes, which the node service does not
     * expose.
     */
    void setNodeDAO(NodeDAO nodeDAO) {
        this.nodeDAO = nodeDAO;
    }

    // Registers aspect classes in the node details, so aspects are versioned as well
    @Override
    protected void defaultOnCreateVersion(QName classRef, NodeRef nodeRef,
            Map<String, Serializable> versionProperties, PolicyScope nodeDetails) {
        // Only aspects are added to nodeDetails here. Types and all other classes go straight to
        // the default handling.
        ClassDefinition classDefinition = dictionaryService.getClass(classRef);
        if (classDefinition.isAspect()) {
            nodeDetails.addAspect(classRef);
        }
        super.defaultOnCreateVersion(classRef, nodeRef, versionProperties, nodeDetails);
    }

    // If a version label is given, it is not passed on as such for the purpose of creating a new
    // version. Instead, it is stored under a custom key, so createNewVersion can use it as the
    // version label and rewrite the version history if required.
    @Override
    protected Version createVersion(NodeRef nodeRef, Map<String, Serializable> origVersionProperties, int versionNumber)
            throws ReservedVersionNameException {
        // Without a versionLabel property, the behaviour is exactly that of Version2ServiceImpl.
        if (!origVersionProperties.containsKey("versionLabel")) {
            return super.createVersion(nodeRef, origVersionProperties, versionNumber);
        }
        // The version label of the document before creation of the new version
        String originalVersionLabel = (String) dbNodeService.getProperty(nodeRef, ContentModel.PROP_VERSION_LABEL);
        origVersionProperties = new HashMap<>(origVersionProperties);
        String newVersionLabel = (String) origVersionProperties.remove("versionLabel");

        origVersionProperties.put(CUSTOM_VERSION_LABEL_TAG, newVersionLabel);

        // The custom label is picked up again in createNewVersion
        Version createdVersion = super.createVersion(nodeRef, origVersionProperties, versionNumber);

        // A null or blank original label means there was no previous version. A new label equal to
        // or above the original keeps the history in order, so nothing needs reverting.
        if (originalVersionLabel == null || originalVersionLabel.trim().isEmpty()
                || compareVersionLabels(originalVersionLabel, newVersionLabel) <= 0) {
            LOGGER.debug("Original versionLabel '{}' is less than versionLabel of the new version '{}'. No magic needed.",
                    originalVersionLabel, newVersionLabel);
            return createdVersion;
        }

        LOGGER.debug("Original versionLabel '{}' is greater than versionLabel of the new version '{}'. "
                + "Making sure the properties of the working version are reverted.", originalVersionLabel,
                newVersionLabel);

        // The history has already been reordered by label, so the head is the version with the
        // highest label, not necessarily the one just created.
        Version headVersion = getVersionHistory(nodeRef).getHeadVersion();

        // The working node must mirror the head version. If the created version became head
        // anyway, the node already matches it.
        if (!createdVersion.equals(headVersion)) {
            // Set before revertSimple, which reads cm:versionLabel first and writes it back last.
            // The node therefore ends up carrying the head's label, not the lower new label.
            nodeService.setProperty(nodeRef, ContentModel.PROP_VERSION_LABEL, headVersion.getVersionLabel());
            this.revertSimple(nodeRef, headVersion);
        }
        return createdVersion;
    }

    @Override
    protected NodeRef createNewVersion(QName sourceTypeRef, NodeRef versionHistoryRef,
            Map<QName, Serializable> standardVersionProperties,
            Map<String, Serializable> versionProperties, int versionNumber,
            PolicyScope nodeDetails) {

        LOGGER.debug("createNewVersion({}, {}, {}, {}, {}, {})", sourceTypeRef, versionHistoryRef, sourceTypeRef,
                versionProperties, versionNumber, nodeDetails);

        // The key is present only when createVersion put it there. It is removed so it is not
        // frozen as a version property. The label Alfresco calculated is returned by put and is
        // only logged.
        if (versionProperties.containsKey(CUSTOM_VERSION_LABEL_TAG)) {
            Serializable customVersionLabel = versionProperties.remove(CUSTOM_VERSION_LABEL_TAG);
            Serializable alfrescoVersionLabel = standardVersionProperties.put(Version2Model.PROP_QNAME_VERSION_LABEL,
                    customVersionLabel);
            LOGGER.debug("Replacing version label calculated by Alfresco ({}) with a custom version label: {}",
                    alfrescoVersionLabel, customVersionLabel);
        }

        NodeRef ret = super.createNewVersion(sourceTypeRef, versionHistoryRef, standardVersionProperties,
                versionProperties, versionNumber, nodeDetails);

        // Read back from the map, so this is the custom label when one was given and Alfresco's
        // label otherwise.
        String newVersionLabel = (String) standardVersionProperties.get(Version2Model.PROP_QNAME_VERSION_LABEL);
        rewriteHistoryIfRequired(newVersionLabel, versionHistoryRef);

        return ret;
    }

    /**
     * Check if it is required to modify last version's child association index.
     */
    private void rewriteHistoryIfRequired(String newVersionLabel, NodeRef versionHistoryNode) {
        // Note that newVersionLabel can be the same value as an existing
        // version label. It's the creator's responsibility to make sure one
        // can still retrieve a specific version by providing a version label.

        ParameterCheck.mandatory("newVersionLabel", newVersionLabel);
        ParameterCheck.mandatory("versionHistoryNode", versionHistoryNode);

        List<ChildAssociationRef> versionAssocs = dbNodeService.getChildAssocs(versionHistoryNode,
                Version2Model.CHILD_QNAME_VERSIONS, RegexQNamePattern.MATCH_ALL);

        // With a single version, or none, there is no order to repair.
        if (versionAssocs == null || versionAssocs.size() <= 1) {
            // No split of history exists when there is only one version and
            // no changes in the history are required when there was no history
            // before createVersion was called.
            return;
        }

        // Get version label of the current highest version number
        NodeRef oldHeadVersion = versionAssocs.get(versionAssocs.size() - 2).getChildRef();
        String lastOldVersionLabel = (String) dbNodeService
                .getProperty(oldHeadVersion, Version2Model.PROP_QNAME_VERSION_LABEL);

        // Equal labels count as in order and leave the indexes untouched.
        if (compareVersionLabels(lastOldVersionLabel, newVersionLabel) <= 0) {
            LOGGER.debug("versionLabel of new created version ('{}') is greater than the versionLabel of the last "
                    + "head version ('{}'). No need to rewrite associations", newVersionLabel, lastOldVersionLabel);
            // The version that was just created has a higher version label
            // thus it is the head version, hence the history is still
            // consistent.
            return;
        }

        rewriteChildAssociations(versionAssocs);
    }

    /**
     * Change the order of children from version history to solely sort by version label.
     *
     * @param originalVersionAssocs Original list of child associations for version history node of a node
     */
    private void rewriteChildAssociations(List<ChildAssociationRef> originalVersionAssocs) {
        // Sorts the caller's list in place, ascending by label.
        originalVersionAssocs.sort(this::compareVersionsByLabel);

        // Indexes run from -size up to -1 in label order. For example, 4 versions get -4, -3, -2,
        // -1, and the highest label ends at -1.
        int negativeIndex = (- originalVersionAssocs.size());
        for (ChildAssociationRef assoc : originalVersionAssocs) {
            setChildAssocIndex(assoc, negativeIndex++);
        }
    }

    private void setChildAssocIndex(ChildAssociationRef assoc, int newIndex) {
        LOGGER.debug("setChildAssocIndex('{}', '{}')", assoc, newIndex);
        // NodeDAO works on database ids. The first element of the node pair is that id.
        Long parentNodeId = nodeDAO.getNodePair(assoc.getParentRef()).getFirst();
        Long childNodeId = nodeDAO.getNodePair(assoc.getChildRef()).getFirst();
        nodeDAO.setChildAssocIndex(parentNodeId, childNodeId, assoc.getTypeQName(), assoc.getQName(), newIndex);
    }

    /**
     * @see VersionLabelComparator#compare(String, String)
     */
    private int compareVersionsByLabel(ChildAssociationRef assoc, ChildAssociationRef anotherAssoc) {
        String versionLabel = getVersionLabel(assoc);
        String anotherVersionLabel = getVersionLabel(anotherAssoc);
        return compareVersionLabels(versionLabel, anotherVersionLabel);
    }

    private String getVersionLabel(ChildAssociationRef assoc) {
        // Reads the label from the frozen version node, so each comparison during the sort hits
        // the node service.
        return (String) dbNodeService.getProperty(assoc.getChildRef(), Version2Model.PROP_QNAME_VERSION_LABEL);
    }

    /**
     * @see VersionLabelComparator#compare(String, String)
     */
    private int compareVersionLabels(String label, String anotherLabel) {
        return versionLabelComparator.compare(label, anotherLabel);
    }

    /**
     * A "simple" revert method.
     * <p>
     * Reverts the properties, type, aspects and associations of the node, keeping its current version label.
     *
     * @param nodeRef The node we want to revert
     * @param version The version we want to revert to
     */
    private void revertSimple(NodeRef nodeRef, Version version) {
        ParameterCheck.mandatory("nodeRef", nodeRef);
        ParameterCheck.mandatory("version", version);

        // Ensure that we are dealing with the same node
        if (!nodeRef.getId().equals(((NodeRef) version.getVersionProperty("frozenNodeRef")).getId())) {
            throw new VersionServiceException("version_service.err_revert_mismatch");
        }

        // Versionable behaviour is switched off while the node is rewritten. The finally block
        // restores it only if it was on at entry.
        boolean versionableBehaviorEnabled = policyBehaviourFilter.isEnabled(nodeRef, ContentModel.ASPECT_VERSIONABLE);
        if (versionableBehaviorEnabled) {
            policyBehaviourFilter.disableBehaviour(nodeRef, ContentModel.ASPECT_VERSIONABLE);
        }

        try {
            Set<QName> oldAspectQNames = nodeService.getAspects(nodeRef);

            // Captured now, because setProperties below overwrites it with the frozen label.
            String currentVersionLabel = (String) nodeService.getProperty(nodeRef, ContentModel.PROP_VERSION_LABEL);

            NodeRef versionNodeRef = version.getFrozenStateNodeRef();

            // Discussion is kept when the node is discussable but the version being restored is
            // not.
            boolean needToRestoreDiscussion = !nodeService.hasAspect(versionNodeRef, ForumModel.ASPECT_DISCUSSABLE)
                    && nodeService.hasAspect(nodeRef, ForumModel.ASPECT_DISCUSSABLE);
            // Forum namespace properties are saved here, because setProperties replaces the whole
            // property set.
            Map<QName, Serializable> forumProps = new HashMap<>();
            Map<QName, Serializable> currentVersionProp = nodeService.getProperties(nodeRef);
            for (QName key : currentVersionProp.keySet()) {
                if (key.getNamespaceURI().equals(ForumModel.FORUMS_MODEL_1_0_URI)) {
                    forumProps.put(key, currentVersionProp.get(key));
                }
            }

            Map<QName, Serializable> newProps = nodeService.getProperties(versionNodeRef);
            // Frozen property names are converted back to their original form before being applied
            // to the live node.
            VersionUtil.convertFrozenToOriginalProps(newProps);
            Set<QName> newAspectQNames = nodeService.getAspects(versionNodeRef);
            QName newNodeTypeQName = nodeService.getType(versionNodeRef);

            nodeService.setProperties(nodeRef, newProps);
            // Re-adds the forum properties that setProperties just dropped.
            nodeService.addProperties(nodeRef, forumProps);
            nodeService.setType(nodeRef, newNodeTypeQName);

            Set<QName> aspectsToRemove = new HashSet<>(oldAspectQNames);
            aspectsToRemove.removeAll(newAspectQNames);

            Set<QName> aspectsToAdd = new HashSet<>(newAspectQNames);
            aspectsToAdd.removeAll(oldAspectQNames);

            for (QName aspect : aspectsToAdd) {
                nodeService.addAspect(nodeRef, aspect, null);
            }

            if (needToRestoreDiscussion) {
                Set<QName> ignoredAspects = new HashSet<>();

                // Forum aspects stay on the node when the discussion is being kept.
                for (QName aspectForCheck : aspectsToRemove) {
                    if (aspectForCheck.getNamespaceURI().equals(ForumModel.FORUMS_MODEL_1_0_URI)) {
                        ignoredAspects.add(aspectForCheck);
                    }
                }

                aspectsToRemove.removeAll(ignoredAspects);
            }

            for (QName aspect : aspectsToRemove) {
                nodeService.removeAspect(nodeRef, aspect);
            }

            // The node always remains versionable after the revert, even if the frozen state
            // lacked the aspect.
            if (!nodeService.hasAspect(nodeRef, ContentModel.ASPECT_VERSIONABLE)) {
                nodeService.addAspect(nodeRef, ContentModel.ASPECT_VERSIONABLE, null);
            }

            // restore the version label the node had before the revert
            nodeService.setProperty(nodeRef, ContentModel.PROP_VERSION_LABEL, currentVersionLabel);

            List<AssociationRef> oldAssocs = nodeService.getTargetAssocs(nodeRef, RegexQNamePattern.MATCH_ALL);
            List<AssociationRef> newAssocs = nodeService.getTargetAssocs(versionNodeRef, RegexQNamePattern.MATCH_ALL);

            List<AssociationRef> assocsToRemove = new ArrayList<>(oldAssocs);
            // Only target associations are diffed. List.remove drops one equal entry per match.
            newAssocs.forEach(assocsToRemove::remove);
            assocsToRemove.forEach(assoc -> nodeService.removeAssociation(assoc.getSourceRef(), assoc.getTargetRef(),
                    assoc.getTypeQName()));

            List<AssociationRef> assocsToAdd = new ArrayList<>(newAssocs);
            oldAssocs.forEach(assocsToAdd::remove);
            assocsToAdd.forEach(assoc -> {
                // Associations to targets that no longer exist are not recreated.
                if (nodeService.exists(assoc.getTargetRef())) {
                    nodeService.createAssociation(nodeRef, assoc.getTargetRef(), assoc.getTypeQName());
                }
            });
        } finally {
            if (versionableBehaviorEnabled) {
                policyBehaviourFilter.enableBehaviour(nodeRef, ContentModel.ASPECT_VERSIONABLE);
            }
        }
    }

}
