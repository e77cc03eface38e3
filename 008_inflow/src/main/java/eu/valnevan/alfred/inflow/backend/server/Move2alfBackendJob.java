package eu.valnevan.alfred.inflow.backend.server;

import eu.valnevan.alfred.inflow.model.InflowBackendJobConfig;
import eu.valnevan.alfred.inflow.model.InflowError;
import eu.valnevan.alfred.inflow.model.JobInfo;
import eu.valnevan.alfred.inflow.model.PipelineDocument;
import eu.valnevan.alfred.inflow.model.PipelinePackage;
import eu.valnevan.alfred.inflow.model.ReportsList;
import eu.valnevan.alfred.inflow.rx.RxUnaryTransformer;
import eu.valnevan.alfred.inflow.utils.PipelinePackageUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.FluxSink;
import reactor.core.publisher.Operators;

/**
 * Wrapper for the active job
 * Manipulates the runtime and collects its reports
 */
public class Move2alfBackendJob {

	private static final Logger logger = LoggerFactory.getLogger(Move2alfBackendJob.class);

	/**
	 * Number of packages the pipeline has requested but not yet received. It is only changed
	 * through REQUESTED, so updates from the request callback and from addTask are not lost.
	 */
	volatile long requested;
	static final AtomicLongFieldUpdater<Move2alfBackendJob> REQUESTED =
			AtomicLongFieldUpdater.newUpdater(Move2alfBackendJob.class, "requested");

	private final String name;
	private final int id;

	// this signals the next "task" (= package) to the pipeline
	private FluxSink<PipelinePackage> input;

	private final JobReport report;

	private final RxUnaryTransformer<PipelinePackage> transformer;

	private volatile boolean pipelineActive;

	public Move2alfBackendJob(
		String name,
		int id,
		RxUnaryTransformer<PipelinePackage> transformer,
		InflowBackendJobConfig config
	){
		this.name = name;
		this.id = id;
		this.transformer = transformer;
		this.report = new JobReport(config.getMaxBufferedReports());
	}

	/**
	 * Number of tasks the pipeline has requested and that can still be added to the job
	 */
	public long remainingCapacity() {
		// Reads the volatile field directly, so the value may change as soon as it is returned.
		return requested;
	}

	/**
	 * Boot the pipline
	 * @throws InterruptedException
	 */
	public void startRuntime() throws InterruptedException{
		logger.debug("Starting pipeline runtime for job #{}", id);

		// The one-element array lets the create callback pass its sink out of the lambda. input is
		// taken from it after subscribe returns.
		FluxSink<PipelinePackage>[] sinkHolder = new FluxSink[]{null};
		// Packages pushed beyond what downstream has requested make the flux fail instead of being
		// buffered. Each downstream request raises requested. Every output package is flattened
		// into its documents one package at a time, so the report receives documents in package
		// order.
		Flux.<PipelinePackage>create((sink)->{
			sinkHolder[0] = sink;
		})
			.doOnSubscribe(ignore -> {
				// Set on subscribe and cleared in doFinally, which runs on completion, error or
				// cancel.
				pipelineActive = true;
			})
			.onBackpressureError() // TODO: if an element comes in that breaks backpressure, don't stop the whole pipeline
			.doOnRequest(this::incrementCapacity)
			.transform(transformer)
			.concatMap((pack) -> Flux.fromIterable(pack.getDocuments()), 1) //TODO: config for this
			.doOnError(this::logUnexpectedError) // should these be dispatched to the report?
			.doFinally(ignore -> pipelineActive = false)
			.subscribe(report);

		// the pipeline should produce errors if we force new tasks and the capacity was 0 or less
		// we go outside the reactor framework and don't request more packages than we allow
		// aka the calling thread must watch out for that!
		this.input = sinkHolder[0];
	}


	private void logUnexpectedError(Throwable t){
		logger.error("Unexpected error in pipeline", t);
	}

	private void incrementCapacity(Long requestedCount) {
		// addCap stops the sum at Long.MAX_VALUE instead of overflowing.
		Operators.addCap(REQUESTED, this, requestedCount);
	}

	/**
	 * A non-blocking guard: a second caller gets an exception instead of waiting.
	 */
	private final AtomicBoolean inAddTasks = new AtomicBoolean(false);

	/**
	 * Adds the given packages to the pipeline
	 *
	 * @throws IllegalStateException When implementation invariant is broken or the task queue is full
	 * @throws UnsupportedOperationException When this is called on multiple threads
	 *
	 * @return information about this job after adding the tasks
	 */
	public JobInfo addTasks(List<PipelinePackage> packs) throws IllegalStateException{
		// concurrent calls are rejected so the returned job info belongs to this call

		if (!inAddTasks.compareAndSet(false, true)){
			throw new UnsupportedOperationException("no concurrent addtasks!");
		}

		logger.debug("Adding {} tasks, current capacity {}", PipelinePackageUtils.countAllDocuments(packs), requested);

		JobInfo ret;
		try {
			for (PipelinePackage p: packs){
				addTask(p);
			}
			// Taken before the guard is released, so the remaining capacity reflects exactly the
			// packages added by this call.
			ret = getJobInfo(); //lazy gather all needed info inside the spinlock
		} finally {
			// released also when a task is refused, so the next call is not taken for a concurrent one
			if (!inAddTasks.compareAndSet(true, false)){
				throw new IllegalStateException();
			}
		}
		return ret;
	}

	/**
	 * Pushes one package into the pipeline, throws exception if the capacity is exhausted
	 * @param p
	 * @throws IllegalStateException
	 */
	private void addTask(PipelinePackage p) throws IllegalStateException {
		// addTask is only valid while addTasks holds the guard.
		if (!inAddTasks.get()){
			throw new IllegalStateException();
		}
		if (requested <= 0){
			throw new IllegalStateException(
				"The task queue for this job is full! Wait for tasks to complete or delete reports before pushing more.");
		}
		logger.trace("Adding packages to backend job");
		// The capacity is decremented before the push. A package pushed with no capacity would
		// fail the whole flux through onBackpressureError.
		Operators.produced(REQUESTED, this, 1L);
		input.next(p);
	}

	/**
	 * Completes the job, no more enqueueing possible
	 */
	public void complete() {
		logger.debug("Completing job");
		// Ends the input. The job terminates once the pipeline has emitted all remaining
		// documents.
		input.complete();
	}

	public void destroy() {
		logger.debug("Destroying job");
		// if the job has already terminated this is simply a no-op
		if (report.isTerminated()){
			return;
		}
		// Failing the input ends the pipeline with an error unless the transformer handles it.
		input.error(new RuntimeException("Destroy was forcefully called to terminate prematurely!"));
	}

	/**
	 * Shared by getReports and deleteReportsBefore, so the two never run at the same time.
	 */
	private AtomicBoolean inReportsAccess = new AtomicBoolean(false);

	/**
	 * Returns at most {@code count} available reports starting at the given index.<br/>
	 * A start index before the first non-deleted report is moved to that report.<br/>
	 * If there are not enough reports, the returned amount is less than {@code count}<br/>
	 * @param start minimum first report ID
	 * @param count maximum number of reports
	 *
	 * @throws UnsupportedOperationException When this is called concurrently on multiple threads
	 * @throws IllegalStateException When implementation invariant is broken
	 */
	public ReportsList getReports(int start, int count){
		// the spinlock must make the report call atomic with proper job info call
		// so the returned reportslist is always consistent, and not a race of who collects the ending info first
		// this is mostly to avoid the job showing complete or error prematurely

		if (!inReportsAccess.compareAndSet(false, true)){
			throw new UnsupportedOperationException("no concurrent reports manipulation!");
		}
		List<PipelineDocument> reports;
		try {
			int first = report.getFirstReportIndex();
			if (start < first){ // TODO: maybe better to raise exception?
				start = first; // new earliest accessible report
			}

			// get all reports
			reports = report.getReports(start, count);
		} catch (RuntimeException e) {
			inReportsAccess.set(false);
			throw e;
		}

		// only collect final job info after getting the reports
		// to avoid the case where the reports call catches a job
		// that is technically still running, but returns all of its
		// final reports and shows that the report has ended or has failed
		ReportsList ret = new ReportsList();
		ret.setStart(start);
		// end is exclusive: a start of 5 with 3 reports gives an end of 8.
		ret.setEnd(start + reports.size());

		ret.setFirstAvailableReport(report.getFirstReportIndex());
		ret.setReports(reports);
		// Only a terminated report sets completed or errored. For a running job both stay false.
		boolean terminated = report.isTerminated();
		if (terminated){
			Throwable err = report.getTerminationError();
			ret.setHasCompleted(err == null);
			ret.setHasErrored(err != null);
			if (err != null){
				ret.setError(new InflowError(err));
			}
		}

		if (!inReportsAccess.compareAndSet(true, false)){
			throw new IllegalStateException();
		}

		logger.debug("Returning reports from {} to {}. Job is {}",
				ret.getStart(), ret.getEnd(), ret.isHasCompleted() ? "completed" :
						ret.isHasErrored() ? "errored" : "running"
		);
		return ret;
	}

	/**
	 * Deletes reports before the given ID
	 * @param before The first report to keep, all reports before it
	 * will be deleted. 0 means dont delete any reports, 1 means delete first
	 * report, 12345 means delete first 12345 reports, etc.
	 *
	 * @throws UnsupportedOperationException When this is called concurrently on multiple threads
	 * @return the actual number of deleted reports
	 */
	public int deleteReportsBefore(int before) {
		// lock so all reports calls are not concurrent
		// else the caller doesnt get a proper reportslist
		// (start / end ids will bee weird, against the spec)
		if (!inReportsAccess.compareAndSet(false, true)){
			throw new UnsupportedOperationException("no concurrent reports manipulation!");
		}
		logger.debug("Deleting reports before {}", before);
		int ret;
		try {
			ret = report.deleteReportsBefore(before);
		} finally {
			// released also when the call fails (a bad before), so later report calls still run
			if (!inReportsAccess.compareAndSet(true, false)){
				throw new IllegalStateException();
			}
		}
		return ret;
	}

	/**
	 * Returns information about this job
	 */
	public JobInfo getJobInfo() {
		// A job counts as active until every report has been deleted, even after the pipeline has
		// finished.
		String state = isActive() ? "ACTIVE" : "CLOSED";
		return new JobInfo(name, id, state, remainingCapacity(), report.getNumReports());
	}

	public int getId() {
		return id;
	}

	public boolean isActive() {
		// active while the pipeline runs or reports are still waiting to be collected
		return pipelineActive || !report.isTerminated();
	}
}
