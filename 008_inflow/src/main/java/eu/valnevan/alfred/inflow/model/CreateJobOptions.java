/*
 * Pairs a job name with an InflowBackendJobConfig as a mutable bean, so Jackson can fill it
 * through setters; unknown JSON properties are skipped instead of failing the read.
 */
package eu.valnevan.alfred.inflow.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties (ignoreUnknown = true)
public class CreateJobOptions {

    private String jobName;
    private InflowBackendJobConfig config;

    public CreateJobOptions() {

    }

    public CreateJobOptions(String jobName, InflowBackendJobConfig config) {
        this.jobName = jobName;
        this.config = config;
    }

    // Leaves jobName null, so only the configuration is carried.
    public CreateJobOptions(InflowBackendJobConfig config) {
        this.config = config;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public InflowBackendJobConfig getConfig() {
        return config;
    }

    public void setConfig(InflowBackendJobConfig config) {
        this.config = config;
    }
}
