/*
 * Writes each document of a package into the repository, deciding per document whether to create,
 * update, replace, validate, delete or skip a node. The decision depends on whether the facade
 * finds an existing node and on the document's upload actions for each case. Every outcome that
 * does not throw marks the document UPLOADED, with a message where relevant. Failing actions throw
 * InflowDocumentException carrying the document. A parent noderef, set by the earlier folder
 * stage, is required whenever node information is passed to the facade.
 */
package eu.valnevan.alfred.inflow.backend.pipeline;

import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.model.AlfrescoRepositoryFacade;
import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.model.NodeInfo;
import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.model.ValidationResult;
import eu.valnevan.alfred.inflow.backend.pipeline.util.VersionLabelComparator;
import eu.valnevan.alfred.inflow.backend.server.telemetry.TelemetryService;
import eu.valnevan.alfred.inflow.model.InflowDocumentException;
import eu.valnevan.alfred.inflow.model.PipelineDocument;
import eu.valnevan.alfred.inflow.model.PipelineDocumentMessage;
import eu.valnevan.alfred.inflow.model.PipelinePackage;
import eu.valnevan.alfred.inflow.model.Status;
import eu.valnevan.alfred.inflow.model.action.OnDocumentDoesNotExistAction;
import eu.valnevan.alfred.inflow.model.action.OnDocumentExistsAction;
import eu.valnevan.alfred.inflow.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateFilesService {

    private static final Logger logger = LoggerFactory.getLogger(CreateFilesService.class);
    private final AlfrescoRepositoryFacade alfrescoRepositoryFacade;
    private final TelemetryService telemetryService;

    public CreateFilesService(AlfrescoRepositoryFacade alfrescoRepositoryFacade, TelemetryService telemetryService) {
        this.alfrescoRepositoryFacade = alfrescoRepositoryFacade;
        this.telemetryService = telemetryService;
    }

    /**
     * Works on a sorted copy, so the package's own list is left as is, and handles documents in
     * the order VersionLabelComparator gives. The first document that throws stops the loop, and
     * the exception leaves the method, so no partial package is returned.
     */
    PipelinePackage createNodesForPackage(PipelinePackage p) {
        List<PipelineDocument> processedDocuments = new ArrayList<>();
        List<PipelineDocument> toProcess = new ArrayList<>(p.getDocuments());
        toProcess.sort(VersionLabelComparator::compare);
        for (PipelineDocument d : toProcess) {
            processedDocuments.add(createNodeForFile(d));
        }
        return PipelinePackage.Builder.from(p)
                .clearDocuments()
                .addAllDocuments(processedDocuments)
                .build();
    }

    /**
     * Any failure leaves as an InflowDocumentException tied to this document: exceptions already
     * of that type pass through unchanged, and all others are wrapped with the document.
     */
    PipelineDocument createNodeForFile(PipelineDocument d) {
        try {
            return processNode(d);
        } catch (InflowDocumentException e) {
            throw e;
        } catch (Exception e) {
            throw new InflowDocumentException(d, e);
        }
    }

    /**
     * The lookup is timed by telemetry; a null result means no node exists and selects the
     * does-not-exist actions.
     */
    private PipelineDocument processNode(PipelineDocument d) {
        String existingRef = telemetryService.measureFindExistingNode(() -> alfrescoRepositoryFacade
                .getExistingNode(d));
        return existingRef == null ? processNonExistingDocument(d) : processExistingDocument(existingRef, d);
    }

    /**
     * CREATE writes a new node, FAIL throws, and NONE marks the document uploaded without writing.
     * Any other value, including null, ends in IllegalStateException.
     */
    private PipelineDocument processNonExistingDocument(PipelineDocument d) {
        OnDocumentDoesNotExistAction action = d.getUploadActions().getOnDocumentDoesNotExistAction();
        if (OnDocumentDoesNotExistAction.CREATE.equals(action)) {
            return createNewNode(d);
        }
        if (OnDocumentDoesNotExistAction.FAIL.equals(action)) {
            throw new InflowDocumentException(d, "Failing because the node does not exist in Alfresco");
        }
        if (OnDocumentDoesNotExistAction.NONE.equals(action)) {
            return skipSilentDocumentDoesNotExist(d);
        }
        throw new IllegalStateException("Unexpected OnDocumentDoesNotExistsAction: '" + action);
    }

    private PipelineDocument processExistingDocument(String existing, PipelineDocument d) {
        // An empty reference is rejected here, since processNode only routes null to the other
        // branch.
        if (StringUtils.nullOrEmpty(existing)) {
            throw new IllegalArgumentException("Existing node cannot be null or empty: '" + existing + "'");
        }

        OnDocumentExistsAction action = d.getUploadActions().getOnDocumentExistsAction();

        // UPDATE and REPLACE both overwrite the node's information; only REPLACE passes true to
        // replace the existing metadata instead of appending to it.
        if (OnDocumentExistsAction.UPDATE.equals(action)) {
            return updateNode(d, existing, false);
        }
        if (OnDocumentExistsAction.REPLACE.equals(action)) {
            return updateNode(d, existing, true);
        }
        if (OnDocumentExistsAction.FAIL.equals(action)) {
            String message = "Failing because the node already exists in Alfresco: '" + existing + "'";
            throw new InflowDocumentException(d, message);
        }
        // VALIDATE keeps the existing node only if it matches the document, and fails the document
        // otherwise.
        if (OnDocumentExistsAction.VALIDATE.equals(action)) {
            return validateExistingNode(d, existing);
        }
        if (OnDocumentExistsAction.DELETE.equals(action)) {
            return deleteNode(d, existing);
        }
        if (OnDocumentExistsAction.NONE.equals(action)) {
            return skipSilentlyDocumentAlreadyExists(d, existing);
        }
        // As with the other set of actions, a null or unknown value ends here.
        throw new IllegalStateException("Unexpected OnDocumentExistsAction: '" + action);
    }

    /**
     * The new node reference returned by the facade is stored on the document.
     */
    private PipelineDocument createNewNode(PipelineDocument d) {
        String noderef = alfrescoRepositoryFacade.createNode(toNodeInfo(d));
        return PipelineDocument.Builder.from(d)
                .setStatus(Status.UPLOADED)
                .setNoderef(noderef)
                .build();
    }

    /**
     * Nothing is written, yet the document is still reported UPLOADED, with an info message
     * explaining the skip.
     */
    private PipelineDocument skipSilentDocumentDoesNotExist(PipelineDocument input) {
        return PipelineDocument.Builder.from(input)
                .setStatus(Status.UPLOADED)
                .addMessages(PipelineDocumentMessage.info("Node does not exist",
                        "The node does not exist in Alfresco, skipping silently"))
                .build();
    }

    /**
     * The document is marked UPLOADED after the delete and keeps the deleted node's reference.
     */
    private PipelineDocument deleteNode(PipelineDocument input, String nodeRef) {
        alfrescoRepositoryFacade.deleteNode(nodeRef, toNodeInfo(input));
        return PipelineDocument.Builder.from(input)
                .setNoderef(nodeRef)
                .setStatus(Status.UPLOADED)
                .addMessages(PipelineDocumentMessage.info("Deleted"))
                .build();
    }

    private PipelineDocument skipSilentlyDocumentAlreadyExists(PipelineDocument input, String nodeRef) {
        return PipelineDocument.Builder.from(input)
                .setNoderef(nodeRef)
                .setStatus(Status.UPLOADED)
                .addMessages(PipelineDocumentMessage.info(
                        "Node already exists",
                        "Node already exists in Alfresco, skipping silently"))
                .build();
    }

    private PipelineDocument validateExistingNode(PipelineDocument expected, String existing) {
        ValidationResult validationResult = checkNodeIdentical(expected, existing);
        // On a match the existing node is reused; otherwise the summary of differences goes into
        // the error message.
        if (validationResult.isValid()) {
            return returnExistingNode(expected, existing);
        }
        String message = "Node already exists but is different - "
                + "differences: " + validationResult.summarizeDifferences()
                + " - existing node: " + existing;
        throw new InflowDocumentException(expected, message);
    }

    private PipelineDocument returnExistingNode(PipelineDocument d, String existing) {
        logger.warn("Duplicate node found {} with identical new content {}", existing, d.getMetadata().getName());

        return PipelineDocument.Builder.from(d)
                .setStatus(Status.UPLOADED)
                .setNoderef(existing)
                .addMessages(PipelineDocumentMessage.info("Node already exists",
                        "Node already exists in Alfresco with identical content and metadata"))
                .build();
    }

    private ValidationResult checkNodeIdentical(PipelineDocument d, String existing) {
        // A document without a content hash passes null as the hash.
        return alfrescoRepositoryFacade.validateNode(toNodeInfo(d), d.getContent().getHash().orElse(null), existing);
    }

    private PipelineDocument updateNode(PipelineDocument d, String existing, boolean replaceMetadata) {
        // A false result from the facade means nothing changed, and the description reports an
        // existing version; the status is UPLOADED either way.
        boolean updated = alfrescoRepositoryFacade.overwriteNodeInfo(existing, toNodeInfo(d), replaceMetadata);
        final String description;
        if (!updated) {
            description = "Uploaded version already exists";
        } else {
            description = replaceMetadata
                    ? "Metadata of existing node has been replaced with new metadata" :
                    "Metadata appended to existing document";
        }
        return PipelineDocument.Builder.from(d)
                .setStatus(Status.UPLOADED)
                .setNoderef(existing)
                .addMessages(PipelineDocumentMessage.info("Updated", description))
                .build();
    }

    /**
     * Creates a NodeInfo object out of a PipelineDocument.
     *
     * @param request the input PipelineDocument
     * @return the new NodeInfo object
     */
    public NodeInfo toNodeInfo(final PipelineDocument request) {
        // Precondition: the folder stage must have set the parent noderef, otherwise no NodeInfo
        // is built.
        if (!request.getParentNoderef().isPresent()) {
            throw new IllegalStateException("Should have a parent noderef set!");
        }

        // Aspects are copied into a set, so duplicates collapse to one entry.
        Set<String> aspects = new HashSet<>(request.getMetadata().getAspects());
        Map<String, List<String>> properties = request.getMetadata().getMutableProperties();

        // The noderef is passed as null when the document has none yet, as for nodes about to be
        // created.
        NodeInfo.Builder nodeInfo = new NodeInfo.Builder()
                .setName(request.getMetadata().getName())
                .setNodeRef(request.getNoderef().orElse(null))
                .setTypeQname(request.getMetadata().getType())
                .addAllAspectQnames(aspects)
                .putAllProperties(properties)
                .addAllOptions(request.getOptions())
                .setNodePermissions(request.getPermissions())
                .setVersionInfo(request.getVersionInfo())
                .setAssociations(request.getAssociations())
                .setPolicyFilter(request.getPolicyFilter())
                .setRuleFilter(request.getRuleFilter())
                .setDeleteOptions(request.getDeleteOptions());

        // If parentNoderef is present
        if (request.getParentNoderef().isPresent()) {
            nodeInfo.setParentNoderef(request.getParentNoderef().get());
        }

        // If contentDataString is present
        if (request.getContent().getContentDataString().isPresent()) {
            // Content data is copied only when the document carries a content data string.
            nodeInfo.setContentDataString(request.getContent().getContentDataString().get())
                    .build();
        }

        return nodeInfo.build();
    }
}
