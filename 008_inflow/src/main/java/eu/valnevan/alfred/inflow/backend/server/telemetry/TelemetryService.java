/*
 * Abstracts pipeline metrics: each measure method runs the supplied work and returns its result
 * while timing or counting it. monitor attaches job metrics to a queue and returns that queue.
 * monitorItemsInside wraps a stream stage with item counting for an operation.
 */
package eu.valnevan.alfred.inflow.backend.server.telemetry;

import eu.valnevan.alfred.inflow.backend.server.JobQueue;
import eu.valnevan.alfred.inflow.model.PipelinePackage;
import eu.valnevan.alfred.inflow.rx.RxUnaryTransformer;

import java.util.List;
import java.util.function.Supplier;

public interface TelemetryService {

    JobQueue monitor(JobQueue queue);

    String measureStoreContent(Supplier<String> storeContent);

    String measureFindExistingNode(Supplier<String> findExistingNode);

    List<PipelinePackage> measureCreatePackageBatch(Supplier<List<PipelinePackage>> supplier);

    PipelinePackage measureRetryCreatePackage(Supplier<PipelinePackage> supplier);

    RxUnaryTransformer<PipelinePackage> monitorItemsInside(
            MeasuredOperation operation,
            RxUnaryTransformer<PipelinePackage> innerTransformer
    );

    /**
     * Each constant carries the value used as the operation tag on counters built for that
     * operation.
     */
    enum MeasuredOperation {
        ALL("all"),
        STORE_CONTENT("store-content"),
        CREATE_ANCESTOR("create-ancestors"),
        CREATE_NODE("create-node"),
        VALIDATE_NODE("validate-node");

        private final String operationTag;

        MeasuredOperation(String operationTag) {
            this.operationTag = operationTag;
        }

        public String getOperationTag() {
            return operationTag;
        }
    }
}
