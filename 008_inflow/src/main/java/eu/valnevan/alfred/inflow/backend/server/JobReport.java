package eu.valnevan.alfred.inflow.backend.server;

import eu.valnevan.alfred.inflow.model.PipelineDocument;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.reactivestreams.Subscription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.BaseSubscriber;

/**
 * Buffers pipeline output documents as numbered reports. Indices are absolute: reportsStart is the
 * index of the oldest kept report and reportsEnd is one past the newest received, so deleting
 * never renumbers reports.
 */
public class JobReport extends BaseSubscriber<PipelineDocument>{

	private Logger logger = LoggerFactory.getLogger(JobReport.class);

	private LinkedList<PipelineDocument> reports = new LinkedList<>();
	private AtomicInteger reportsStart = new AtomicInteger();
	private AtomicInteger reportsEnd = new AtomicInteger();

	/**
	 * Reports arrive here from the pipeline and move into reports only under the lock, when
	 * reports are read or deleted.
	 */
	private ConcurrentLinkedQueue<PipelineDocument> incomingReports = new ConcurrentLinkedQueue<>();

	private volatile boolean terminated;
	private Throwable terminationError;
	private int maxReports;

	public JobReport(int maxReports){
		this.maxReports = maxReports;
	}

	public JobReport(){
		this(Integer.MAX_VALUE);
	}

	// adds an incoming report to the incoming reports queue
	public void addReport(PipelineDocument resp) {
		// Counted in reportsEnd at once, so getNumReports includes reports still waiting in the
		// incoming queue.
		incomingReports.add(resp);
		reportsEnd.incrementAndGet();
	}


	/**
	 * Deletes all reports before the given id
	 * @param before ID of the first report to keep, deletion is exclusive
	 * @return the actual number of deleted reports
	 */
	public synchronized int deleteReportsBefore(int before) {
		processIncomingReports();
		// Example: with reportsStart 10, before 15 removes the five reports 10 to 14 and leaves
		// reportsStart at 15.
		before -= reportsStart.get(); 	// relative to the start
		if (before < 0 || before > reports.size()){
			throw new RuntimeException("Not yet received reports can't be deleted!");
		}
		int numDeleted = 0;
		while(before > 0){
			reports.removeFirst();
			--before;
			++numDeleted;
			reportsStart.incrementAndGet();
		}
		requestInternal(); // request new reports to replace the deleted ones
		return numDeleted;
	}

	/**
	 * Returns at most {@code count} reports, starting at report index {@code start}
	 * @param start index of the first report to return
	 * @param count maximum number of reports
	 * @return the available reports in that range
	 */
	public synchronized List<PipelineDocument> getReports(int start, int count) {
		processIncomingReports();
		// start becomes a position in the list. Earlier entries are skipped and at most count
		// entries are collected, so a count of 0 returns an empty list.
		start -= reportsStart.get();
		if (start < 0){
			throw new RuntimeException("Results starting from " + start + " are not/no longer available. First result at: " + reportsStart);
		}
		ArrayList<PipelineDocument> ret = new ArrayList<>();
		int i = -1;
		for (PipelineDocument r: reports){
			if (count == 0){ //got enough
				break;
			}
			++i;
			if (i < start){
				continue;
			}
			ret.add(r);
			--count;
		}
		return ret;
	}

	private synchronized void processIncomingReports() {
		while (!incomingReports.isEmpty()) {
			reports.addLast(incomingReports.poll());
		}
	}

	public synchronized int getNumReports() {
		return reportsEnd.get() - reportsStart.get();
	}

	public int getFirstReportIndex() {
		return reportsStart.get();
	}

	private void requestInternal(){
		// this gets called after each delete of reports
		// but also on subscribed
		// we request our max size - reports still in buffer - reports already requested
		// we decide to only request if that is at least 20% of the max size
		// so on most calls nothing is requested
		// and the times that we actually do, requesting will be in big chunks
		long eventuallyInBuffer = getNumReports() + requested;
		// Example with maxReports 100: 70 buffered plus 15 requested leaves a diff of 15, below
		// 20, so nothing is requested. With 10 buffered and 0 requested the diff is 90, and all 90
		// are requested.
		long diff = maxReports - eventuallyInBuffer;
		if (diff < maxReports * 0.2){
			return;
		}
		requested += diff;
		request(diff);
	}

	public boolean isTerminated(){
		if (!terminated){
			return false;
		}
		// reports could be comming in even after a report observable has terminated
		// so if this is empty we wait for the rest to process
		if (getNumReports() > 0){
			return false;
		}
		return true;
	}
	public Throwable getTerminationError(){
		return terminationError;
	}

	@Override
	protected void hookOnComplete() {
		logger.info("Report: received oncompleted!");
		// Set only on completion or error. isTerminated also waits until every buffered report is
		// deleted.
		terminated = true;
	}
	@Override
	protected void hookOnError(Throwable e){
		terminated = true;
		terminationError = e;
	}
	@Override
	protected void hookOnSubscribe(Subscription subscription){
		requestInternal();
	}
	@Override
	protected synchronized void hookOnNext(PipelineDocument next){
		// we do our own backpressure management
		// we only allow subscription of up to max number of reports
		// because the current implementation can't push back
		if (requested <= 0){
			throw new RuntimeException("Too many reports were pushed, the observable should respect backpressure.");
		}
		// requested counts reports asked for but not yet received. It has to drop here so
		// requestInternal does not ask for them twice.
		--requested;
		addReport(next);
	}

	private long requested = 0;

}
