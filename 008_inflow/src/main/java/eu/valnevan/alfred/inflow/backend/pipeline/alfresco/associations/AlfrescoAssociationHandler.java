/*
 * Brings a node's peer and secondary child associations in the repository in line with a desired
 * set given as an Associations model. setAssociations handles peer associations first, then
 * secondary child ones; each phase gathers the desired associations and the node's current ones in
 * both directions, converts the desired ones into repository refs, and compares the two lists.
 * Desired associations not yet present are created. When removeExisting is set, present
 * associations that are not desired are deleted first. Primary child associations are filtered out
 * on both sides, so this class neither creates nor removes them.
 */
package eu.valnevan.alfred.inflow.backend.pipeline.alfresco.associations;

import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.Util;
import eu.valnevan.alfred.inflow.model.associations.Associations;
import eu.valnevan.alfred.inflow.model.associations.ChildAssociation;
import eu.valnevan.alfred.inflow.model.associations.PeerAssociation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.alfresco.service.cmr.repository.AssociationExistsException;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state besides the two injected services, so every call reads the node's current
 * associations afresh.
 */
public class AlfrescoAssociationHandler {

    private static final Logger logger = LoggerFactory.getLogger(AlfrescoAssociationHandler.class);

    private final NodeService nodeService;
    private final NamespaceService namespaceService;

    public AlfrescoAssociationHandler(
            NodeService nodeService,
            NamespaceService namespaceService) {
        this.nodeService = nodeService;
        this.namespaceService = namespaceService;
    }

    /**
     * The 'assocs' param must not be null.
     */
    public void setAssociations(NodeRef nodeRef, Associations assocs, boolean removeExisting) {
        // Both phases receive the same removeExisting flag, and each reads the repository's
        // current state on its own.
        processPeerAssocs(nodeRef, assocs, removeExisting);
        processSecondaryChildAssocs(nodeRef, assocs, removeExisting);
        // TODO: what about primary child/parent assoc?
    }


    private void processSecondaryChildAssocs(NodeRef nodeRef, Associations assocs, boolean removeExisting) {
        // TODO primary child assoc? Currently not handled!

        // new
        final List<ChildAssociation> newAssocs = new ArrayList<>();
        newAssocs.addAll(assocs.getParentAssociations());
        newAssocs.addAll(assocs.getChildAssociations());
        // Desired primary associations are dropped, so addChild is never asked to create one.
        newAssocs.removeIf(ChildAssociation::isPrimary);

        //old
        final List<ChildAssociationRef> oldAssocs = new ArrayList<>();
        oldAssocs.addAll(nodeService.getParentAssocs(nodeRef));
        oldAssocs.addAll(nodeService.getChildAssocs(nodeRef));
        // Existing primary associations are dropped too, so the delete path never reaches
        // deleteSecondaryChildAssoc with one and never triggers its exception.
        oldAssocs.removeIf(ChildAssociationRef::isPrimary);

        processSecondaryChildAssocs(newAssocs, oldAssocs, removeExisting);
    }

    private void processSecondaryChildAssocs(List<ChildAssociation> newInflowAssocs, List<ChildAssociationRef> oldAssocs, boolean removeExisting) {
        logger.debug("processSecondaryChildAssocs('{}', '{}', '{}')", newInflowAssocs, oldAssocs, removeExisting);
        final List<ChildAssociationRef> newAssocs = convertChildAssocs(newInflowAssocs);

        if (removeExisting) {
            final List<ChildAssociationRef> assocsToDelete = new ArrayList<>(oldAssocs);
            // The diff relies on ChildAssociationRef.equals, and each remove call drops at most
            // one match. For example, with old [A, B] and new [B, C], only A is deleted.
            newAssocs.forEach(assocsToDelete::remove);
            assocsToDelete.forEach(this::deleteSecondaryChildAssoc);
        }

        // The old list is the snapshot taken before any deletion. Continuing the example,
        // assocsToCreate ends as [C], so B is left untouched.
        final List<ChildAssociationRef> assocsToCreate = new ArrayList<>(newAssocs);
        oldAssocs.forEach(assocsToCreate::remove); //Don't re-create existing assocs
        assocsToCreate.forEach(this::createSecondaryChildAssocIfPossible);
    }

    private void createSecondaryChildAssocIfPossible(ChildAssociationRef assoc) {
        logger.debug("createSecondaryChildAssocIfPossible('{}')", assoc);

        // An association whose parent or child is missing is skipped with an info log instead of
        // failing the whole run.
        if (!nodeService.exists(assoc.getParentRef())) {
            logger.info("Child association not created because the parent node does not exist: '{}'", assoc);
            return;
        }

        if (!nodeService.exists(assoc.getChildRef())) {
            logger.info("Child association not created because the child node does not exist: '{}'", assoc);
            return;
        }

        nodeService.addChild(assoc.getParentRef(), assoc.getChildRef(), assoc.getTypeQName(), assoc.getQName());

        logger.debug("Created secondary child association: '{}'", assoc);
    }

    private void deleteSecondaryChildAssoc(ChildAssociationRef assoc) {
        // Guards direct misuse. Callers here have already filtered out primary associations.
        if (assoc.isPrimary()) {
            throw new IllegalArgumentException("You shall not delete this primary child association: " + assoc.toString());
        }

        // The boolean result is only logged; a false result does not stop the run.
        final boolean result = nodeService.removeChildAssociation(assoc);

        logger.debug("Removed secondary child association '{}', result: {}", assoc, result);
    }

    private void processPeerAssocs(NodeRef nodeRef, Associations assocs, boolean removeExisting) {
        final List<PeerAssociation> newAssocs = new ArrayList<>();
        newAssocs.addAll(assocs.getSourceAssociations());
        newAssocs.addAll(assocs.getTargetAssociations());

        final List<AssociationRef> oldAssocs = new ArrayList<>();
        // MATCH_ALL collects associations of every type, so with removeExisting any peer
        // association absent from the input is deleted.
        oldAssocs.addAll(nodeService.getSourceAssocs(nodeRef, RegexQNamePattern.MATCH_ALL));
        oldAssocs.addAll(nodeService.getTargetAssocs(nodeRef, RegexQNamePattern.MATCH_ALL));

        processPeerAssocs(newAssocs, oldAssocs, removeExisting);
    }

    private void processPeerAssocs(List<PeerAssociation> newInflowAssocs, List<AssociationRef> oldAssocs,
            boolean removeExisting) {
        logger.debug("processPeerAssocs('{}', '{}', '{}')", newInflowAssocs, oldAssocs, removeExisting);
        final List<AssociationRef> newAssocs = convertPeerAssocs(newInflowAssocs);

        if (removeExisting) {
            final List<AssociationRef> assocsToDelete = new ArrayList<>(oldAssocs);
            newAssocs.forEach(assocsToDelete::remove);
            assocsToDelete.forEach(this::deletePeerAssoc);
        }

        final List<AssociationRef> assocsToCreate = new ArrayList<>(newAssocs);
        // Uses the same create-only-missing diff as the child case, based on
        // AssociationRef.equals.
        oldAssocs.forEach(assocsToCreate::remove);
        assocsToCreate.forEach(this::createPeerAssocIfPossible);
    }

    private void createPeerAssocIfPossible(AssociationRef assoc) {
        logger.debug("createPeerAssocIfPossible('{}')", assoc);

        // The target is checked before the source; a missing endpoint on either side only logs and
        // returns.
        if (!nodeService.exists(assoc.getTargetRef())) {
            logger.info("Peer association not created because the target node does not exist: '{}'", assoc);
            return;
        }

        if (!nodeService.exists(assoc.getSourceRef())) {
            logger.info("Peer association not created because the source node does not exist: '{}'", assoc);
            return;
        }

        // An association found to exist already, for example one whose ref did not compare equal
        // to the current one in the diff, is logged and tolerated. The debug message below still
        // runs after the catch.
        try {
            nodeService.createAssociation(assoc.getSourceRef(), assoc.getTargetRef(), assoc.getTypeQName());
        } catch (AssociationExistsException e) {
            logger.info("AssociationExistsException: peer association '{}' already exists", assoc);
            logger.debug("Stacktrace:", e);
        }

        logger.debug("Created peer association: '{}'", assoc);
    }

    private void deletePeerAssoc(AssociationRef assoc) {
        logger.debug("deletePeerAssoc('{}')", assoc);
        // Removal is keyed on source, target and type, not on the ref's identity.
        nodeService.removeAssociation(assoc.getSourceRef(), assoc.getTargetRef(), assoc.getTypeQName());
    }

    // converter...

    private List<ChildAssociationRef> convertChildAssocs(List<ChildAssociation> original) {
        // Keeps the input order, and the result is a new list that callers may copy or modify.
        return original.stream()
                .map(this::convertChildAssoc)
                .collect(Collectors.toList());
    }

    private ChildAssociationRef convertChildAssoc(ChildAssociation childAssoc) {
        // Arguments follow the constructor's order: type, parent, child name, child. This
        // four-argument form is not marked primary.
        return new ChildAssociationRef(
                toQname(childAssoc.getAssocTypeQName()),
                Util.toNodeRef(childAssoc.getParentRef()),
                toQname(childAssoc.getChildQName()),
                Util.toNodeRef(childAssoc.getChildRef())
        );
    }

    private List<AssociationRef> convertPeerAssocs(List<PeerAssociation> original) {
        return original.stream()
                .map(this::convertPeerAssoc)
                .collect(Collectors.toList());
    }

    private AssociationRef convertPeerAssoc(PeerAssociation peerAssociation) {
        // AssociationRef takes the source, then the type, then the target.
        return new AssociationRef(
                Util.toNodeRef(peerAssociation.getSourceRef()),
                toQname(peerAssociation.getAssocTypeQName()),
                Util.toNodeRef(peerAssociation.getTargetRef())
        );
    }

    /**
     * String QNames are resolved through Util.stringToQName, with namespaceService available for
     * prefix lookup.
     */
    private QName toQname(String typeQname) {
        return Util.stringToQName(typeQname, namespaceService);
    }
}
