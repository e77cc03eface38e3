/*
 * Registry of running backend jobs, keyed by job id. The map is static, so every JobQueue instance
 * shares the same jobs.
 */
package eu.valnevan.alfred.inflow.backend.server;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class JobQueue {

	private static final ConcurrentHashMap<Integer, Move2alfBackendJob> jobs = new ConcurrentHashMap<>();

	public synchronized void addJob(Move2alfBackendJob job) {
		jobs.put(job.getId(), job);
	}

	public Move2alfBackendJob getJob(int id) {
		return jobs.get(id);
	}

	/**
	 * Unlike getJob, which returns null for an unknown id, this throws IllegalStateException.
	 */
	public Move2alfBackendJob getJobSafe(int id){
		if (!jobs.containsKey(id)){
			throw new IllegalStateException("No job found with id: " + id);
		}
		return jobs.get(id);
	}

	public Move2alfBackendJob removeJob(int id){
		return jobs.remove(id);
	}

	public Collection<Move2alfBackendJob> getAllJobs(){
		return jobs.values();
	}
}
