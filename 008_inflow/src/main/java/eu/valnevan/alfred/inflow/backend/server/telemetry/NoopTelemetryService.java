/*
 * Measures nothing: each method runs its supplier and returns the result, or returns the given
 * queue or transformer unchanged. Code written against TelemetryService thus behaves the same
 * without metrics.
 */
package eu.valnevan.alfred.inflow.backend.server.telemetry;

import eu.valnevan.alfred.inflow.backend.server.JobQueue;
import eu.valnevan.alfred.inflow.model.PipelinePackage;
import eu.valnevan.alfred.inflow.rx.RxUnaryTransformer;

import java.util.List;
import java.util.function.Supplier;

public class NoopTelemetryService implements TelemetryService {

    @Override
    public JobQueue monitor(JobQueue queue) {return queue;}

    @Override
    public String measureStoreContent(Supplier<String> contentDataSupplier) {
        return contentDataSupplier.get();
    }

    @Override
    public String measureFindExistingNode(Supplier<String> findExistingNode) {
        return findExistingNode.get();
    }

    @Override
    public List<PipelinePackage> measureCreatePackageBatch(Supplier<List<PipelinePackage>> supplier) {
        return supplier.get();
    }

    @Override
    public PipelinePackage measureRetryCreatePackage(Supplier<PipelinePackage> supplier) {
        return supplier.get();
    }

    @Override
    public RxUnaryTransformer<PipelinePackage> monitorItemsInside(MeasuredOperation metricKey, RxUnaryTransformer<PipelinePackage> innerTransformer) {
        // The operation argument is ignored and the inner stage comes back as is, adding no
        // operators to the stream.
        return innerTransformer;
    }
}
