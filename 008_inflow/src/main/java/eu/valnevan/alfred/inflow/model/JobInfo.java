/*
 * Describes one job's status as a mutable bean: its name, numeric id, a textual state, a remaining
 * capacity and a count of available reports. Jackson fills it through the no-argument constructor
 * and setters and skips unknown JSON properties, while the all-arguments constructor builds it in
 * one step.
 */
package eu.valnevan.alfred.inflow.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties (ignoreUnknown = true)
public class JobInfo {

    private String jobName;
    private int id;
    private String stateDesc;
    // Stored as a long, while availableReports is an int; neither value is bounded or checked
    // here.
    private long remainingCapacity;
    private int availableReports;

    public JobInfo() {

    }

    // Arguments map one-to-one onto the fields in declaration order.
    public JobInfo(String jobName, int id, String stateDesc, long remainingCapacity, int availableReports) {
        this.jobName = jobName;
        this.id = id;
        this.stateDesc = stateDesc;
        this.remainingCapacity = remainingCapacity;
        this.availableReports = availableReports;
    }


    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStateDesc() {
        return stateDesc;
    }

    public void setStateDesc(String stateDesc) {
        this.stateDesc = stateDesc;
    }

    public long getRemainingCapacity() {
        return remainingCapacity;
    }

    public void setRemainingCapacity(long remainingCapacity) {
        this.remainingCapacity = remainingCapacity;
    }

    public int getAvailableReports() {
        return availableReports;
    }

    public void setAvailableReports(int availableReports) {
        this.availableReports = availableReports;
    }

    // Quotes only the two text fields, so a null name prints as jobName='null'.
    @Override
    public String toString() {
        return "JobInfo{" +
                "jobName='" + jobName + '\'' +
                ", id=" + id +
                ", stateDesc='" + stateDesc + '\'' +
                ", remainingCapacity=" + remainingCapacity +
                ", availableReports=" + availableReports +
                '}';
    }
}
