/*
 * Chains the repository storage stages for incoming packages: content storage, ancestor folder
 * creation, node creation, then node validation. Each stage is built once in the constructor and
 * wrapped by the telemetry service under its own measured operation. When apply runs, the whole
 * chain is measured again as a single operation. Between stages the flow hops onto the parallel
 * scheduler, so the stages run on different threads with bounded buffers.
 */
package eu.valnevan.alfred.inflow.backend.pipeline;

import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.model.AlfrescoRepositoryFacade;
import eu.valnevan.alfred.inflow.backend.server.PipelineUtils;
import eu.valnevan.alfred.inflow.backend.server.telemetry.TelemetryService;
import eu.valnevan.alfred.inflow.model.InflowBackendJobConfig;
import eu.valnevan.alfred.inflow.model.PipelinePackage;
import eu.valnevan.alfred.inflow.rx.RxTransformer;
import eu.valnevan.alfred.inflow.rx.RxUnaryTransformer;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

public class AlfrescoStoreTransformer implements RxUnaryTransformer<PipelinePackage> {

    private static final Logger logger = LoggerFactory.getLogger(AlfrescoStoreTransformer.class);

    private final InflowBackendJobConfig config;
    private final RxUnaryTransformer<PipelinePackage> storeContentTransformer;
    private final RxUnaryTransformer<PipelinePackage> nodeValidationTransformer;
    private final RxUnaryTransformer<PipelinePackage> createFilesTransformer;
    private final RxUnaryTransformer<PipelinePackage> createAncestorsTransformer;
    private final TelemetryService telemetryService;

    /**
     * The node creation stage gets its own CreateFilesService, which shares the same facade and
     * telemetry service as the other stages.
     */
    public AlfrescoStoreTransformer(InflowBackendJobConfig config,
            AlfrescoRepositoryFacade alfrescoFacade, TelemetryService telemetryService) {
        this.config = config;
        this.telemetryService = telemetryService;
        this.storeContentTransformer = telemetryService
                .monitorItemsInside(TelemetryService.MeasuredOperation.STORE_CONTENT,
                        new StoreContentTransformer(config, alfrescoFacade, telemetryService));
        this.createAncestorsTransformer = telemetryService
                .monitorItemsInside(TelemetryService.MeasuredOperation.CREATE_ANCESTOR,
                        new CreateAncestorsTransformer(config, alfrescoFacade));
        this.createFilesTransformer = telemetryService
                .monitorItemsInside(TelemetryService.MeasuredOperation.CREATE_NODE,
                        new CreateFilesTransformer(config, alfrescoFacade, telemetryService,
                                new CreateFilesService(alfrescoFacade, telemetryService)));
        this.nodeValidationTransformer = telemetryService
                .monitorItemsInside(TelemetryService.MeasuredOperation.VALIDATE_NODE,
                        new NodeValidationTransformer(alfrescoFacade));
    }

    @Override
    public Publisher<PipelinePackage> apply(Flux<PipelinePackage> flux) {
        // Wraps the full chain so telemetry sees every package entering and leaving, on top of the
        // per-stage measurements.
        return flux.transform(telemetryService.monitorItemsInside(TelemetryService.MeasuredOperation.ALL,
                new BackendPipeline()));
    }

    private class BackendPipeline implements RxUnaryTransformer<PipelinePackage> {

        @Override
        public Publisher<PipelinePackage> apply(Flux<PipelinePackage> flux) {
            // Stage order matters: folder creation sets each document's parent noderef, which node
            // creation requires. The first hop requests up to 5000 packages; later hops request
            // batch size times thread count, so a batch size of 100 and 4 threads gives 400
            // packages.
            return flux.publishOn(Schedulers.parallel(), 5000)
                    .transform(createPipelinePart("Store Content Loadbalancer", storeContentTransformer))
                    .publishOn(Schedulers.parallel(),
                            config.getPackageCreationBatchSize() * config.getPackageCreationThreads())
                    .transform(createPipelinePart("Folder Creator", createAncestorsTransformer))
                    .transform(createPipelinePart("Node Creator Loadbalancer", createFilesTransformer))
                    .publishOn(Schedulers.parallel(),
                            config.getPackageCreationBatchSize() * config.getPackageCreationThreads())
                    .transform(createPipelinePart("NodeValidator", nodeValidationTransformer));
        }
    }

    /**
     * Each stage is passed through PipelineUtils.whenNoErrors and then labelled with the given
     * name and the class logger by PipelineUtils.named.
     */
    private RxTransformer<PipelinePackage, PipelinePackage> createPipelinePart(
            String name, RxUnaryTransformer<PipelinePackage> inner) {
        return PipelineUtils.named(logger, name, PipelineUtils.whenNoErrors(inner));
    }

}
