/*
 * Checks that each document's node ref can be found in Alfresco, and marks documents that fail the
 * check as FAILED. apply groups packages into lists of 1000 and validates each list in one read
 * transaction through PipelineUtils.mapInReadTransaction, then flattens the lists back into single
 * packages. Each document is looked up by its node ref. If found, its node ref is replaced by the
 * returned value and it is marked validated. If it has no node ref, or the lookup returns null, it
 * gets an error and FAILED status. When validating a package throws, all of its documents become
 * FAILED and not validated.
 */
package eu.valnevan.alfred.inflow.backend.pipeline;

import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.model.AlfrescoRepositoryFacade;
import eu.valnevan.alfred.inflow.backend.server.PipelineUtils;
import eu.valnevan.alfred.inflow.model.InflowError;
import eu.valnevan.alfred.inflow.model.PipelineDocument;
import eu.valnevan.alfred.inflow.model.PipelinePackage;
import eu.valnevan.alfred.inflow.model.Status;
import eu.valnevan.alfred.inflow.rx.RxUnaryTransformer;
import eu.valnevan.alfred.inflow.rx.RxUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;

class NodeValidationTransformer implements RxUnaryTransformer<PipelinePackage> {

    private static final Logger logger = LoggerFactory.getLogger(NodeValidationTransformer.class);

    private final AlfrescoRepositoryFacade alfrescoRepositoryFacade;

    public NodeValidationTransformer(AlfrescoRepositoryFacade alfrescoRepositoryFacade) {
        this.alfrescoRepositoryFacade = alfrescoRepositoryFacade;
    }

    /**
     * The fixed list size of 1000 bounds how many packages share one read transaction.
     */
    @Override
    public Publisher<PipelinePackage> apply(Flux<PipelinePackage> pipelinePackages) {
        // @formatter:off
        return pipelinePackages
                .buffer(1000)
                .map(createValidateNodeRefs())
                .transform(RxUtils.debuffer());
        // @formatter:on
    }

    /**
     * Returns a function so that map can apply it to each buffered list.
     */
    private Function<List<PipelinePackage>, List<PipelinePackage>> createValidateNodeRefs() {
        return pipelinePackages -> {
            try {
                return PipelineUtils.mapInReadTransaction(alfrescoRepositoryFacade,
                        pipelinePackages,
                        this::validatePackage,
                        (pipelinePackage, e) -> PipelinePackage.Builder.from(pipelinePackage)
                                .addErrorToAllDocuments(
                                        new InflowError("Error while trying to validate node", e))
                                .setStatusOfAllDocuments(Status.FAILED)
                                .setValidatedForAllDocuments(false)
                                .build()
                );
            } catch (Exception e) {
                // An exception escaping the transaction helper is wrapped unchecked. Inside map,
                // Reactor turns it into an error signal that ends the stream.
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * The package is rebuilt with its document list replaced, keeping the same order as the input.
     */
    private PipelinePackage validatePackage(PipelinePackage p) {
        List<PipelineDocument> validatedDocuments = new ArrayList<>();
        for (PipelineDocument d : p.getDocuments()) {
            validatedDocuments.add(validateDocument(d));
        }

        return PipelinePackage.Builder.from(p)
                .clearDocuments()
                .addAllDocuments(validatedDocuments)
                .build();
    }

    /**
     * A document missing its node ref fails without any repository lookup. Its validated flag is
     * not set here.
     */
    private PipelineDocument validateDocument(PipelineDocument d) {
        Optional<String> nodeRef = d.getNoderef();
        if (!nodeRef.isPresent()) {
            return PipelineDocument.Builder.from(d)
                    .setStatus(Status.FAILED)
                    .addError(new InflowError("Validation failure: document was uploaded but has no NodeRef"))
                    .build();
        }

        // A null result means the node was not found.
        String foundNodeRef = alfrescoRepositoryFacade.findNodeByNodeRef(nodeRef.get());

        // The returned node ref overwrites the stored one, so the document carries the
        // repository's form of the reference from here on.
        if (foundNodeRef != null) {
            return PipelineDocument.Builder.from(d)
                    .setNoderef(foundNodeRef)
                    .setIsValidated(true)
                    .build();
        }

        logger.error("Can't find back node: {}", d);

        // This branch does not set the validated flag either, so the flag is true only when the
        // node was found.
        return PipelineDocument.Builder.from(d)
                .addError(new InflowError(
                        "Validation failure: can't find node " + nodeRef.get() + " in Alfresco"))
                .setStatus(Status.FAILED)
                .build();
    }
}
