/*
 * Manages pipeline jobs held in a job queue that the telemetry service wraps at construction.
 * createJob builds a fresh repository facade and store transformer for each job, starts its
 * runtime and then enqueues it. The other methods look jobs up by integer id to read state,
 * complete or delete them, add task packages, or page and trim reports. Reports returned from
 * getReports are rebuilt without their input stream or metadata properties.
 */
package eu.valnevan.alfred.inflow.backend.pipeline.alfresco;

import eu.valnevan.alfred.inflow.backend.pipeline.AlfrescoStoreTransformer;
import eu.valnevan.alfred.inflow.backend.server.JobQueue;
import eu.valnevan.alfred.inflow.backend.server.Move2alfBackendJob;
import eu.valnevan.alfred.inflow.backend.server.telemetry.TelemetryService;
import eu.valnevan.alfred.inflow.model.CreateJobOptions;
import eu.valnevan.alfred.inflow.model.InflowBackendJobConfig;
import eu.valnevan.alfred.inflow.model.JobInfo;
import eu.valnevan.alfred.inflow.model.PipelineDocument;
import eu.valnevan.alfred.inflow.model.PipelinePackage;
import eu.valnevan.alfred.inflow.model.ReportsList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackendJobService {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackendJobService.class);

    private final JobQueue jobQueue;
    /**
     * Ids start at 0 and only increase within this service, so a deleted job's id is never handed
     * out again.
     */
    private AtomicInteger nextJobId = new AtomicInteger();
    private final AlfrescoRepositoryFacadeFactory alfrescoRepositoryFacadeFactory;
    private final TelemetryService telemetryService;


    @Autowired
    public BackendJobService(AlfrescoRepositoryFacadeFactory alfrescoRepositoryFacadeFactory,
            TelemetryService telemetryService) {

        this.alfrescoRepositoryFacadeFactory = alfrescoRepositoryFacadeFactory;
        this.telemetryService = telemetryService;
        // Every later call uses the queue returned by monitor, not the raw JobQueue.
        this.jobQueue = telemetryService.monitor(new JobQueue());
    }


    /*
     * Job
     */

    public List<JobInfo> getAllJobs() {
        ArrayList<JobInfo> ret = new ArrayList<>();
        for (Move2alfBackendJob j : jobQueue.getAllJobs()) {
            ret.add(j.getJobInfo());
        }
        return ret;
    }

    public JobInfo createJob(CreateJobOptions options) throws InterruptedException {
        // The id is taken before construction, so a failure below still consumes it.
        int id = nextJobId.getAndIncrement();
        InflowBackendJobConfig config = options.getConfig();
        AlfrescoStoreTransformer transformer = new AlfrescoStoreTransformer(config,
                alfrescoRepositoryFacadeFactory.createFacade(), telemetryService);
        Move2alfBackendJob newJob = new Move2alfBackendJob(options.getJobName(), id, transformer, config);
        // The runtime is started before the job is added to the queue.
        newJob.startRuntime();
        jobQueue.addJob(newJob);
        return newJob.getJobInfo();
    }

    /**
     * Get a job.
     *
     * @param id Job id
     * @return JobInfo object representing current state
     */
    public JobInfo getJob(int id) {
        // Lookups here go through getJobSafe, while the delete methods use getJob and removeJob
        // and handle a null result themselves.
        return jobQueue.getJobSafe(id).getJobInfo();
    }

    public void completeJob(int id) {
        jobQueue.getJobSafe(id).complete();
    }

    /**
     * remove a job only if it is not in progress
     */
    public boolean safeDeleteJob(int id) {
        Move2alfBackendJob jobToDelete = jobQueue.getJob(id);
        if (jobToDelete == null) {
            LOGGER.warn("Trying to delete job that doesn't exist: '{}'", id);
            return false;
        }
        // Both refusal cases log a warning and return false rather than throwing.
        if (jobToDelete.isActive()) {
            LOGGER.warn("Trying to delete job that is still active: '{}'", id);
            return false;
        }
        jobQueue.removeJob(id);
        return true;
    }

    /**
     * remove a job forcefully
     */
    public boolean forceDeleteJob(int id) {
        // Removal happens regardless of state, and the job is already off the queue when destroy
        // runs.
        Move2alfBackendJob removed = jobQueue.removeJob(id);
        if (removed == null) {
            return false;
        }
        removed.destroy();
        return true;
    }


    /*
     * Add tasks to the queue
     */
    public JobInfo addTasks(int id, List<PipelinePackage> tasks) throws IllegalStateException {
        if (tasks == null) {
            // A null list is treated as empty, so the call still reaches the job and returns its
            // current info.
            tasks = Collections.emptyList();
        }

        return jobQueue.getJobSafe(id).addTasks(tasks);
    }

    public ReportsList getReports(int id, int start, int count) {
        Move2alfBackendJob job = jobQueue.getJobSafe(id);
        ReportsList report = job.getReports(start, count);

        ArrayList<PipelineDocument> ret = new ArrayList<>(report.getReports().size());

        for (PipelineDocument r : report.getReports()) {
            // Each document is rebuilt with an empty input stream and cleared metadata properties
            // before being returned.
            PipelineDocument.Builder builder = PipelineDocument.Builder.from(r);
            builder.getContentBuilder().setInputStream(Optional.empty());
            builder.getMetadataBuilder().clearProperties();
            ret.add(builder.build());
        }
        // The stripped list replaces the reports in the same ReportsList the job returned.
        report.setReports(ret);
        return report;
    }


    public int deleteReports(int id, int before) {
        Move2alfBackendJob job = jobQueue.getJobSafe(id);

        return job.deleteReportsBefore(before);
    }
}
