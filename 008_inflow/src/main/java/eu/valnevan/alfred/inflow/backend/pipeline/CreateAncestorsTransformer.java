/*
 * Resolves the parent folder of every document in each package, creating missing folders when a
 * document's upload action allows it. Packages are grouped into batches, and each batch is handled
 * in one write transaction. The batches are then split back into single packages. Any package that
 * still has a document lacking a parent it was allowed to create is processed again on its own, in
 * a retrying transaction.
 */
package eu.valnevan.alfred.inflow.backend.pipeline;

import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.model.AlfrescoRepositoryFacade;
import eu.valnevan.alfred.inflow.backend.server.PipelineUtils;
import eu.valnevan.alfred.inflow.model.InflowBackendJobConfig;
import eu.valnevan.alfred.inflow.model.InflowError;
import eu.valnevan.alfred.inflow.model.PipelineDocument;
import eu.valnevan.alfred.inflow.model.PipelinePackage;
import eu.valnevan.alfred.inflow.model.Status;
import eu.valnevan.alfred.inflow.model.action.OnDocumentDoesNotExistAction;
import eu.valnevan.alfred.inflow.model.associations.Associations;
import eu.valnevan.alfred.inflow.model.policy.PolicyFilter;
import eu.valnevan.alfred.inflow.model.rules.RuleFilter;
import eu.valnevan.alfred.inflow.rx.RxUnaryTransformer;
import eu.valnevan.alfred.inflow.rx.RxUtils;
import eu.valnevan.alfred.inflow.utils.PipelinePackageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

class CreateAncestorsTransformer implements RxUnaryTransformer<PipelinePackage> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateAncestorsTransformer.class);

    private final InflowBackendJobConfig config;
    private final AlfrescoRepositoryFacade alfrescoFacade;

    public CreateAncestorsTransformer(final InflowBackendJobConfig config,
            final AlfrescoRepositoryFacade alfrescoFacade) {
        this.config = config;
        this.alfrescoFacade = alfrescoFacade;
    }

    @Override
    public Publisher<PipelinePackage> apply(Flux<PipelinePackage> flux) {
        // Batches of packageCreationBatchSize packages (say 50) run on the bounded elastic
        // scheduler, which is meant for blocking work. A prefetch of 1 means only one item waits
        // at each hop. The batches are flattened back to single packages before the retry step.
        return flux.buffer(config.getPackageCreationBatchSize()).publishOn(Schedulers.boundedElastic(), 1)
                .map(createMapCreateFolders())
                .publishOn(Schedulers.parallel(), 1).transform(RxUtils.debuffer())
                .publishOn(Schedulers.boundedElastic(), 1)
                .map(createRetryWhenFailed())
                .publishOn(Schedulers.parallel(), 1);

    }

    /**
     * If the batch transaction fails, the failure is logged and the fallback returns each package
     * unchanged, without parent noderefs. The retry step then finds those packages and redoes them
     * one by one.
     */
    private Function<List<PipelinePackage>, List<PipelinePackage>> createMapCreateFolders() {
        return (List<PipelinePackage> batch) -> PipelineUtils
                .mapInWriteTransaction(alfrescoFacade, batch, (PipelinePackage pack) ->
                        getOrCreateFolders(pack),
                        (Exception e) -> LOGGER.warn(
                                "Exception while creating folders for batch of packages. "
                                        + "#packages: '{}', #documents: '{}'. "
                                        + "Retrying each package individually.",
                                batch.size(), PipelinePackageUtils.countAllDocuments(batch), e
                        ),
                        (PipelinePackage pack, Exception e) -> pack
                );
    }

    /**
     * Builds a new package from the processed documents alone, keeping their original order.
     */
    public PipelinePackage getOrCreateFolders(final PipelinePackage p) {
        List<PipelineDocument> processedDocs = new ArrayList<>();
        for (PipelineDocument f : p.getDocuments()) {
            processedDocs.add(process(f));
        }
        return PipelinePackage.Builder.createFromDocuments(processedDocs).build();
    }

    /**
     * Documents with explicit ancestor associations have those ancestors resolved by the facade,
     * together with their policy and rule filters. All other documents fall back to the path in
     * their metadata.
     */
    public PipelineDocument process(final PipelineDocument pid) {
        if (pid.getAssociations().isPresent() && !pid.getAssociations().get().getAncestors().isEmpty()) {
            String parentRef = alfrescoFacade.getOrCreateAncestors(
                    pid.getAssociations().get().getAncestors(),
                    pid.getPolicyFilter().orElse(null),
                    pid.getRuleFilter().orElse(null),
                    shouldCreateAncestorsIfTheyDontExist(pid));
            return PipelineDocument.Builder.from(pid)
                    .setNullableParentNoderef(parentRef)
                    .build();
        }
        return getOrCreatePath(pid);

    }

    /**
     * Folders are created only when the upload action is CREATE and the DontCreatePath option is
     * absent. For example, with CREATE, DontCreatePath and a missing folder, a null result from
     * the facade gives the document an error. Without DontCreatePath, a null result is simply
     * stored as an empty parent.
     */
    public PipelineDocument getOrCreatePath(final PipelineDocument pid) {
        final boolean containsDontCreatePathOption = pid.getOptions()
                .contains(PipelineDocument.Option.DontCreatePath);
        final boolean createIfNotExists = shouldCreateAncestorsIfTheyDontExist(pid)
                && !containsDontCreatePathOption;
        final String parentNodeRef = alfrescoFacade.getOrCreatePath(pid.getMetadata().getPath(),
                createIfNotExists);

        if (parentNodeRef == null && containsDontCreatePathOption) {
            return PipelineDocument.Builder.from(pid)
                    .addError(new InflowError("Folder does not exist and creating path is disabled"))
                    .build();
        } else {
            return PipelineDocument.Builder.from(pid)
                    .setNullableParentNoderef(parentNodeRef)
                    .build();
        }
    }

    private Function<? super PipelinePackage, PipelinePackage> createRetryWhenFailed() {
        return (PipelinePackage pipelinePackage) -> {
            // Packages whose documents all have a parent, or need none, skip the second
            // transaction.
            if (!shouldRetry(pipelinePackage)) {
                return pipelinePackage;
            }

            // The package is wrapped in a one-element list so the batch helper can be reused, and
            // get(0) takes its single result. If this still fails, the fallback marks every
            // document in the package with an error.
            return PipelineUtils.mapInRetryingWriteTransaction(alfrescoFacade,
                    Collections.singletonList(pipelinePackage),
                    (PipelinePackage pack) ->
                            getOrCreateFolders(pack),
                    (Exception ex) -> {
                        LOGGER.error(
                                "Exception while creating folders for single package. #documents: '{}', "
                                        + "documents: '{}'.",
                                pipelinePackage.getDocuments().size(),
                                PipelinePackageUtils.getDocsMinimalInfo(pipelinePackage),
                                ex
                        );
                        LOGGER.info("PipelinePackage: \n{}\n", pipelinePackage);
                    },
                    (PipelinePackage pack, Exception e) ->
                            PipelinePackage.Builder.from(pack)
                                    .addErrorToAllDocuments(new InflowError("Error creating batch of folders", e))
                                    .build()
            ).get(0);
        };
    }

    /**
     * A package needs retrying when any document has not failed, has action CREATE and still lacks
     * a parent noderef. A document with action NONE and no parent does not trigger a retry.
     */
    private boolean shouldRetry(PipelinePackage pipelinePackage) {
        return pipelinePackage.getDocuments().stream()
                .filter(this::notFailed)
                .filter(this::shouldCreateAncestorsIfTheyDontExist)
                .anyMatch((d) -> d.getParentNoderef().isEmpty());
    }

    private boolean notFailed(PipelineDocument pd) {
        return !Status.FAILED.equals(pd.getStatus());
    }

    private boolean shouldCreateAncestorsIfTheyDontExist(PipelineDocument pd) {
        return OnDocumentDoesNotExistAction.CREATE
                .equals(pd.getUploadActions().getOnDocumentDoesNotExistAction());
    }

}
