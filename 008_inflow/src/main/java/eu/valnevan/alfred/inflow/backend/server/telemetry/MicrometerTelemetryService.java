/*
 * Records pipeline telemetry in a Micrometer registry. The constructor turns the common tag map
 * into Tag objects and registers meters up front: timers with percentile histograms, a byte
 * counter, and per-Status gauges backed by AtomicIntegers. The measure methods run the supplied
 * work inside a timer, then add counts from its result to those AtomicIntegers, which the gauges
 * report. Job queues and stream stages are instrumented by handing off to JobQueueMetrics and
 * InOutMetricsDecoratorTransformer.
 */
package eu.valnevan.alfred.inflow.backend.server.telemetry;

import eu.valnevan.alfred.inflow.backend.server.JobQueue;
import eu.valnevan.alfred.inflow.backend.server.telemetry.util.ContentDataParserUtils;
import eu.valnevan.alfred.inflow.model.PipelineDocument;
import eu.valnevan.alfred.inflow.model.PipelinePackage;
import eu.valnevan.alfred.inflow.model.Status;
import eu.valnevan.alfred.inflow.rx.RxUnaryTransformer;
import eu.valnevan.alfred.inflow.rx.telemetry.InOutMetricsDecoratorTransformer;
import eu.valnevan.alfred.inflow.utils.PipelinePackageUtils;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Timer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class MicrometerTelemetryService implements TelemetryService {

    private final MeterRegistry registry;
    private final Iterable<Tag> commonTags;
    private Timer storeContentTimer;
    private Counter storeContentByteCounter;
    private Timer findExistingNodeTimer;
    private Timer createPackageBatchTimer;
    /**
     * Holds one AtomicInteger per Status, filled by registerMeters before any measure call; the
     * map also keeps each AtomicInteger strongly reachable, which a Micrometer gauge relies on
     * since it holds its state object weakly, and the same holds for the other three status maps.
     */
    private final Map<Status, AtomicInteger> createPackageCounters = new ConcurrentHashMap<>();
    private final Map<Status, AtomicInteger> createDocumentCounters = new ConcurrentHashMap<>();
    private Timer retryCreatePackageTimer;
    private final Map<Status, AtomicInteger> retryCreatePackageCounters = new ConcurrentHashMap<>();
    private final Map<Status, AtomicInteger> retryCreateDocumentCounters = new ConcurrentHashMap<>();

    public MicrometerTelemetryService(Map<String, String> commonTags) {
        // Uses Micrometer's global composite registry.
        this(Metrics.globalRegistry, commonTags);
    }

    public MicrometerTelemetryService(MeterRegistry registry, Map<String, String> commonTags) {
        this.registry = registry;
        // Converted once so every meter built later shares the same tag list; an empty map yields
        // no common tags.
        this.commonTags = commonTags.entrySet().stream()
                .map(e -> Tag.of(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
        // Runs last because registration reads both registry and commonTags.
        registerMeters();
    }

    private void registerMeters() {
        storeContentTimer = Timer.builder(TelemetryConstants.KEY_BASE_STORE_CONTENT)
                .tags(commonTags)
                .publishPercentileHistogram()
                .register(registry);
        storeContentByteCounter = Counter.builder(TelemetryConstants.KEY_STORE_CONTENT_SIZE)
                .tags(commonTags)
                .baseUnit("bytes")
                .register(registry);
        findExistingNodeTimer = Timer.builder(TelemetryConstants.KEY_FIND_EXISTING_NODE)
                .tags(commonTags)
                .publishPercentileHistogram()
                .register(registry);
        createPackageBatchTimer = Timer.builder(TelemetryConstants.KEY_CREATE_PACKAGES)
                .tags(commonTags)
                .publishPercentileHistogram()
                .register(registry);
        retryCreatePackageTimer = Timer.builder(TelemetryConstants.KEY_RETRY_CREATE_PACKAGE)
                .tags(commonTags)
                .publishPercentileHistogram()
                .register(registry);

        // Each of the four maps gets an entry for every Status value, so the get calls in the
        // measure methods never return null.
        for (Status status : Status.values()) {
            registerStatusCounter(status, TelemetryConstants.KEY_CREATE_DOCUMENTS_COUNTER, createDocumentCounters);
            registerStatusCounter(status, TelemetryConstants.KEY_CREATE_PACKAGES_COUNTER, createPackageCounters);

            registerStatusCounter(status, TelemetryConstants.KEY_RETRY_CREATE_PACKAGES_COUNTER, retryCreatePackageCounters);
            registerStatusCounter(status, TelemetryConstants.KEY_RETRY_CREATE_DOCUMENTS_COUNTER, retryCreateDocumentCounters);
        }
    }

    @Override
    public JobQueue monitor(JobQueue queue) {
        // Registers the job gauges and hands back the same queue, so the call can wrap the queue
        // where it is created.
        JobQueueMetrics.monitor(registry, queue, commonTags);
        return queue;
    }

    @Override
    public String measureStoreContent(Supplier<String> storeContent) {
        // Timer.record times the supplier and returns its value; the uploaded size is then parsed
        // from that content data string.
        String contentData = storeContentTimer.record(storeContent);
        Long uploadedBytes = ContentDataParserUtils.extractSizeSafe(contentData);
        // extractSizeSafe gives null when no size can be read, in which case only the timing is
        // recorded.
        if (uploadedBytes != null) {
            storeContentByteCounter.increment(uploadedBytes.doubleValue());
        }
        return contentData;
    }

    @Override
    public String measureFindExistingNode(Supplier<String> findExistingNode) {
        return findExistingNodeTimer.record(findExistingNode);
    }

    @Override
    public List<PipelinePackage> measureCreatePackageBatch(Supplier<List<PipelinePackage>> supplier) {
        List<PipelinePackage> ret = createPackageBatchTimer.record(supplier);

        // Documents are counted by their own status, e.g. a batch with one package holding two
        // documents of one status and one of another adds 2 and 1 to those two document gauges.
        Map<Status, List<PipelineDocument>> docsPerStatus = PipelinePackageUtils.getAllDocuments(ret).stream()
                .collect(Collectors.groupingBy(PipelineDocument::getStatus));
        docsPerStatus.forEach(
                (status, docs) -> createDocumentCounters.get(status).getAndAdd(docs.size())
        );

        // Packages are counted by the status PipelinePackageUtils derives for the package as a
        // whole, separate from the document tally above; these gauges only grow, since the
        // counters are only ever added to.
        Map<Status, List<PipelinePackage>> packagesPerStatus = ret.stream()
                .collect(Collectors.groupingBy(PipelinePackageUtils::getPackageStatus));
        packagesPerStatus.forEach(
                (status, packages) -> createPackageCounters.get(status).getAndAdd(packages.size())
        );
        return ret;
    }

    @Override
    public PipelinePackage measureRetryCreatePackage(Supplier<PipelinePackage> supplier) {
        PipelinePackage ret = retryCreatePackageTimer.record(supplier);
        // Both the package count and the document count for a retry go under the package's status,
        // so every document of the retried package is counted under that one status.
        retryCreatePackageCounters.get(PipelinePackageUtils.getPackageStatus(ret)).getAndIncrement();
        retryCreateDocumentCounters.get(PipelinePackageUtils.getPackageStatus(ret))
                .getAndAdd(ret.getDocuments().size());
        return ret;
    }

    @Override
    public RxUnaryTransformer<PipelinePackage> monitorItemsInside(MeasuredOperation operation, RxUnaryTransformer<PipelinePackage> innerTransformer) {
        // The decorator gets the backend base key and a factory that builds counters under
        // whatever full name it passes, tagged with this operation.
        return new InOutMetricsDecoratorTransformer(
                innerTransformer,
                TelemetryConstants.KEY_BASE_BACKEND,
                createCounterForOperation(operation)
        );
    }

    private Function<String, Counter> createCounterForOperation(MeasuredOperation operation) {
        // Micrometer returns the already registered counter when name and tags match, so repeated
        // calls with one name reuse one counter.
        return fullCounterName -> Counter.builder(fullCounterName)
                .tags(commonTags)
                .tag(TelemetryConstants.TAG_OPERATION, operation.getOperationTag())
                .register(registry);
    }

    private void registerStatusCounter(
            Status status,
            String meterKey,
            Map<Status, AtomicInteger> counterMap
    ) {
        // The AtomicInteger starts at 0 and is stored before the gauge is built, so the gauge
        // reads the same instance the measure methods update.
        counterMap.put(status, new AtomicInteger(0));
        Gauge.builder(meterKey, counterMap.get(status), AtomicInteger::doubleValue)
                .tags(commonTags)
                .tag(TelemetryConstants.TAG_STATUS, status.name()).register(registry);
    }
}
