package eu.valnevan.alfred.inflow.backend.server.telemetry;

import eu.valnevan.alfred.inflow.backend.server.JobQueue;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.util.Arrays;
import java.util.function.ToDoubleFunction;

/**
 * Exposes one job-count gauge per state, tagged with that state, for a single JobQueue.
 */
public class JobQueueMetrics implements MeterBinder {

    private final JobQueue jobQueue;
    private final Iterable<Tag> commonTags;

    /**
     * Private; instances are created and bound only through monitor.
     */
    private JobQueueMetrics(JobQueue jobQueue, Iterable<Tag> commonTags) {
        this.jobQueue = jobQueue;
        this.commonTags = commonTags;
    }

    /**
     * Creates JobQueueMetrics and registers them at the given {@link MeterRegistry}.
     *
     * @param meterRegistry The metrics registry to register meters in.
     * @param jobQueue The job queue to monitor/measure.
     * @param commonTags Any common tags to be added to all created meters.
     */
    public static void monitor(MeterRegistry meterRegistry, JobQueue jobQueue, Iterable<Tag> commonTags) {
        new JobQueueMetrics(jobQueue, commonTags).bindTo(meterRegistry);
    }

    public void bindTo(MeterRegistry registry) {
        // Only these two state descriptions are counted. Jobs in any other state appear in neither
        // gauge.
        for (String status : Arrays.asList("ACTIVE", "CLOSED")) {
            Gauge.builder(TelemetryConstants.KEY_JOBS, jobQueue, countJobsWithState(status))
                    .tags(commonTags)
                    .tag(TelemetryConstants.TAG_STATUS, status)
                    .register(registry);
        }
    }

    /**
     * Recounts all jobs each time the gauge is read, so each sample costs time in proportion to
     * the queue size.
     */
    private static ToDoubleFunction<JobQueue> countJobsWithState(String state) {
        return queue -> queue.getAllJobs().stream()
                .filter((j -> state.equals(j.getJobInfo().getStateDesc())))
                .count();
    }
}
