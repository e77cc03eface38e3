package eu.valnevan.alfred.inflow.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The jobs answered by GET /jobs, serialised as {"jobs": [...]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JobInfoList {

    private List<JobInfo> jobs;

    // Used by Jackson.
    public JobInfoList() {

    }

    public JobInfoList(List<JobInfo> jobs) {
        this.jobs = jobs;
    }

    public List<JobInfo> getJobs() {
        return jobs;
    }

    public void setJobs(List<JobInfo> jobs) {
        this.jobs = jobs;
    }
}
