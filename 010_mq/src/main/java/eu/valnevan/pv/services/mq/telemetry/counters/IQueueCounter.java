package eu.valnevan.pv.services.mq.telemetry.counters;

public interface IQueueCounter {
    public static final String QUEUE_COUNTER = "be.pvgroup.alfresco.mq.queues";
    /**
     * Running count of distinct queues, under its own name so that the meters of QUEUE_COUNTER
     * share one tag key set and sum to the notifications alone.
     */
    public static final String QUEUE_ADDED_COUNTER = "be.pvgroup.alfresco.mq.queues.added";
    public static final String TAG_QUEUE_NAME = "queue";
    /**
     * Upper-case key, unlike the lower-case "state" key of the other counters; tag keys are
     * case-sensitive.
     */
    public static final String TAG_QUEUE_NOTIFICATION_STATE = "STATE";
    
    public void added(String queueName);
    public void notificationSuccess(String queueName);
    public void notificationFailure(String queueName);
    public void notificationSkipped(String queueName);
}
