/*
 * Holds the sizing numbers for a backend job: the batch size and thread count for package
 * creation, the thread count for storing content, and a cap on buffered reports. An instance comes
 * only from custom(), starts at the field defaults, and each with-method overwrites one value and
 * returns the same object, so calls chain and change it in place.
 */
package eu.valnevan.alfred.inflow.model;

public class InflowBackendJobConfig {

    /**
     * Defaults hold until a with-method replaces them; custom().withPackageCreationThreads(8)
     * still has a batch size of 250.
     */
    private int packageCreationBatchSize = 250;
    private int packageCreationThreads = 4;
    private int storeContentThreads = 2;
    private int maxBufferedReports = 5000;

    /**
     * Private, so custom() is the only way in; no value is checked, so zero or negative counts are
     * stored as given.
     */
    private InflowBackendJobConfig() {

    }

    public static InflowBackendJobConfig custom() {
        return new InflowBackendJobConfig();
    }

    public InflowBackendJobConfig withStoreContentThreads(int threads) {
        this.storeContentThreads = threads;
        return this;
    }

    public InflowBackendJobConfig withPackageCreationThreads(int threads) {
        this.packageCreationThreads = threads;
        return this;
    }

    public InflowBackendJobConfig withPackageCreationBatchSize(int batchSize) {
        this.packageCreationBatchSize = batchSize;
        return this;
    }

    public InflowBackendJobConfig withMaxBufferedReports(int maxBufferedReports) {
        this.maxBufferedReports = maxBufferedReports;
        return this;
    }

    public int getPackageCreationBatchSize() {
        return packageCreationBatchSize;
    }

    public int getPackageCreationThreads() {
        return packageCreationThreads;
    }

    public int getStoreContentThreads() {
        return storeContentThreads;
    }

    public int getMaxBufferedReports() {
        return maxBufferedReports;
    }

    @Override
    public String toString() {
        return "Move2alfBackendJobConfig{" +
                "packageCreationBatchSize=" + packageCreationBatchSize +
                ", packageCreationThreads=" + packageCreationThreads +
                ", storeContentThreads=" + storeContentThreads +
                ", maxBufferedReports=" + maxBufferedReports +
                '}';
    }
}
