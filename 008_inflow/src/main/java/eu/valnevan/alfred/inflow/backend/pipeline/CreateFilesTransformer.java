/*
 * Creates Alfresco nodes for pipeline packages in batched write transactions, then redoes any
 * package the batch left unsettled on its own. apply groups packages into lists of the configured
 * batch size and sends each list to createPackageBatchMeasured, spread over the configured number
 * of package-creation threads. The results are flattened back to single packages, and each one
 * passes through retrySinglePackage on a bounded elastic scheduler. A package whose documents are
 * neither FAILED nor UPLOADED is run again in its own retrying write transaction. If that retry
 * also fails, every document in it is marked FAILED and given the error.
 */
package eu.valnevan.alfred.inflow.backend.pipeline;

import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.model.AlfrescoRepositoryFacade;
import eu.valnevan.alfred.inflow.backend.pipeline.util.VersionLabelComparator;
import eu.valnevan.alfred.inflow.backend.server.PipelineUtils;
import eu.valnevan.alfred.inflow.backend.server.telemetry.TelemetryService;
import eu.valnevan.alfred.inflow.model.InflowBackendJobConfig;
import eu.valnevan.alfred.inflow.model.InflowError;
import eu.valnevan.alfred.inflow.model.PipelineDocument;
import eu.valnevan.alfred.inflow.model.PipelinePackage;
import eu.valnevan.alfred.inflow.model.Status;
import eu.valnevan.alfred.inflow.rx.RxUnaryTransformer;
import eu.valnevan.alfred.inflow.rx.RxUtils;
import eu.valnevan.alfred.inflow.utils.PipelinePackageUtils;

import java.util.Collections;
import java.util.List;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

/**
 * Packages leave in batch order after flattening, and each one leaves either settled by its batch
 * or settled by a single retry.
 */
class CreateFilesTransformer implements RxUnaryTransformer<PipelinePackage> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateFilesTransformer.class);

    private final InflowBackendJobConfig config;
    private final AlfrescoRepositoryFacade alfrescoRepositoryFacade;
    private final TelemetryService telemetryService;
    private final CreateFilesService createFilesService;

    CreateFilesTransformer(
            InflowBackendJobConfig config,
            AlfrescoRepositoryFacade alfrescoRepositoryFacade, TelemetryService telemetryService,
            CreateFilesService createFilesService) {
        this.config = config;
        this.alfrescoRepositoryFacade = alfrescoRepositoryFacade;
        this.telemetryService = telemetryService;
        this.createFilesService = createFilesService;
    }

    /**
     * With a batch size of 50 and 4 threads, packages are collected into lists of up to 50, and
     * only 4 lists are requested upstream at a time. The boundedElastic hop is needed because the
     * retry blocks. The last publishOn moves downstream work back onto the parallel scheduler.
     */
    @Override
    public Publisher<PipelinePackage> apply(Flux<PipelinePackage> pipelinePackageFlux) {
        // @formatter:off
        return pipelinePackageFlux
                .buffer(config.getPackageCreationBatchSize())
                .limitRate(this.config.getPackageCreationThreads())
                .transform(
                        PipelineUtils.createLoadBalance(this.config.getPackageCreationThreads(), this::createPackageBatchMeasured))
                .publishOn(Schedulers.parallel(), this.config.getPackageCreationThreads())
                .transform(RxUtils.debuffer()) // flatten back to packages for next call
                .publishOn(Schedulers.boundedElastic()) // retrying happens in blocking code
                .map(this::retrySinglePackage)
                .publishOn(Schedulers.parallel());
        // @formatter:on
    }

    /**
     * Times the whole batch, including the sort and the transaction, through the telemetry
     * service.
     */
    private List<PipelinePackage> createPackageBatchMeasured(List<PipelinePackage> packages) {
        return telemetryService.measureCreatePackageBatch(() -> createPackageBatch(packages));
    }

    /**
     * The sort works in place on the buffered list. The transaction therefore sees packages in
     * version label order, not in arrival order.
     */
    private List<PipelinePackage> createPackageBatch(List<PipelinePackage> packages) {
        // Make sure documents are created in Alfresco in the order we expect a version order when existing versions
        //   The order in which packages are versioned should match the version label order given.
        packages.sort(VersionLabelComparator::compare);
        // If the batch commit fails, the warning reports the number of documents, not packages.
        // The per-package error function returns each package unchanged, so retrySinglePackage is
        // left to decide, from document status, whether a retry is needed.
        return PipelineUtils.mapInWriteTransaction(alfrescoRepositoryFacade, packages,
                createFilesService::createNodesForPackage,
                createPackageBatchError -> LOGGER.warn("Exception when committing batch of packages." +
                                " #packages: '{}'." +
                                " Retrying each package individually.",
                        PipelinePackageUtils.countAllDocuments(packages),
                        createPackageBatchError),
                (pack, createPackageError) -> pack
        );
    }

    /**
     * Decides from the pipeline package output whether to retry the package individually. The package is only
     * retried when none of its documents has status FAILED or UPLOADED.
     *
     * @param pipelinePackage The pipeline package to decide if to retry or not.
     * @return boolean indicating if to retry or not.
     */
    private boolean shouldRetry(PipelinePackage pipelinePackage) {
        // The flag only ever goes from true to false, so finishing the loop gives the same answer
        // as stopping at the first match. A package with no documents keeps true and is retried.
        boolean shouldRetry = true;
        for (PipelineDocument d : pipelinePackage.getDocuments()) {
            if (d.getStatus() == Status.FAILED || d.getStatus() == Status.UPLOADED) {
                shouldRetry = false;
            }
        }
        return shouldRetry;
    }

    /**
     * Packages already holding a FAILED or UPLOADED document pass through untouched and are not
     * timed as retries.
     */
    private PipelinePackage retrySinglePackage(PipelinePackage pipelinePackage) {
        if (!shouldRetry(pipelinePackage)) {
            return pipelinePackage;
        }
        return doRetryPackageMeasured(pipelinePackage);
    }

    /**
     * Only real retries are timed, so the retry metric counts packages that needed a second
     * attempt.
     */
    private PipelinePackage doRetryPackageMeasured(PipelinePackage pipelinePackage) {
        return telemetryService.measureRetryCreatePackage(() -> doRetryPackage(pipelinePackage));
    }

    private PipelinePackage doRetryPackage(PipelinePackage pipelinePackage) {
        // The package is wrapped in a one-element list to reuse the list-based transaction helper,
        // and get(0) takes back its single result.
        return PipelineUtils.mapInRetryingWriteTransaction(
                alfrescoRepositoryFacade,
                Collections.singletonList(pipelinePackage),
                pack -> {
                    // This runs on each attempt inside the retrying transaction, so a package
                    // retried several times logs this line several times.
                    LOGGER.info("Retrying package individually." +
                                    " #documents: '{}'," +
                                    " documents: '{}'",
                            pack.getDocuments().size(),
                            PipelinePackageUtils.getDocsMinimalInfo(pack));
                    return createFilesService.createNodesForPackage(pack);
                },
                retryingWriteRetryError -> {
                    // The error log holds only minimal document info. The full package dump goes
                    // to the info level on the next line.
                    LOGGER.error("Exception while processing single package." +
                                    " #documents: '{}'," +
                                    " documents: '{}'.",
                            pipelinePackage.getDocuments().size(),
                            PipelinePackageUtils.getDocsMinimalInfo(pipelinePackage),
                            retryingWriteRetryError);
                    LOGGER.info("PipelinePackage: \n{}\n", pipelinePackage);
                },
                (pack, createPackageError) -> PipelinePackage.Builder
                        .from(pack)
                        .setStatusOfAllDocuments(Status.FAILED)
                        .addErrorToAllDocuments(new InflowError(createPackageError))
                        .build()
        ).get(0);
    }
}
