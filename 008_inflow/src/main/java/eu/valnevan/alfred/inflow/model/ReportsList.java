package eu.valnevan.alfred.inflow.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Objects;

/**
 * Contains information about the progress of the import and includes the reports currently available.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportsList {

    /**
     * The reports list may be a subset of all documents in the package.
     * This start value is inclusive, i.e. the first document returned in the list will be at
     * index start in documents given in the package.
     */
    private int start;

    /**
     * The reports list may be a subset of all documents in the package.
     * This end value is exclusive, i.e. the last document returned in the list will be at
     * index end-1 in the documents given in the package.
     */
    private int end;

    /**
     * The document reports received thus far, not necessarily all of the documents yet.
     */
    private List<PipelineDocument> reports;

    /**
     * A hint to where the user should start to get new reports,
     * i.e. anything before this index should have already been received.
     */
    private int firstAvailableReport;

    /**
     * The number of documents still being processed
     */
    private int numProcessing;

    /**
     * Whether the processing has completed or not
     */
    private boolean hasCompleted;

    /**
     * Whether the processing had an error
     */
    private boolean hasErrored;

    /**
     * An error that took place during the processing
     */
    private InflowError error;


    /**
     * All fields start at defaults: 0, false and null. The field setters fill them in.
     */
    public ReportsList() {
    }

    /**
     * hasCompleted, hasErrored and error stay at false, false and null. The reports list is stored
     * as given, not copied. For example start 10 and end 15 cover documents 10 to 14, five
     * reports.
     */
    public ReportsList(int start, int end, List<PipelineDocument> reports,
            int firstAvailableReport, int numProcessing) {
        this.start = start;
        this.end = end;
        this.reports = reports;
        this.firstAvailableReport = firstAvailableReport;
        this.numProcessing = numProcessing;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getFirstAvailableReport() {
        return firstAvailableReport;
    }

    public void setFirstAvailableReport(int firstAvailableReport) {
        this.firstAvailableReport = firstAvailableReport;
    }

    public int getNumProcessing() {
        return numProcessing;
    }

    public void setNumProcessing(int numProcessing) {
        this.numProcessing = numProcessing;
    }

    public InflowError getError() {
        return error;
    }

    public void setError(InflowError error) {
        this.error = error;
    }

    /**
     * Returns the stored list itself, which is null unless it was set.
     */
    public List<PipelineDocument> getReports() {
        return reports;
    }

    public void setReports(List<PipelineDocument> reports) {
        this.reports = reports;
    }

    public boolean isHasCompleted() {
        return hasCompleted;
    }

    public void setHasCompleted(boolean hasCompleted) {
        this.hasCompleted = hasCompleted;
    }

    public boolean isHasErrored() {
        return hasErrored;
    }

    public void setHasErrored(boolean hasErrored) {
        this.hasErrored = hasErrored;
    }

    /**
     * Compares every field, including report order. getClass() means a subclass instance never
     * equals a ReportsList.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReportsList that = (ReportsList) o;
        return start == that.start && end == that.end
                && firstAvailableReport == that.firstAvailableReport
                && numProcessing == that.numProcessing && hasCompleted == that.hasCompleted
                && hasErrored == that.hasErrored && Objects.equals(reports, that.reports)
                && Objects.equals(error, that.error);
    }

    @Override
    public int hashCode() {
        return Objects
                .hash(start, end, reports, firstAvailableReport, numProcessing, hasCompleted,
                        hasErrored, error);
    }
}
