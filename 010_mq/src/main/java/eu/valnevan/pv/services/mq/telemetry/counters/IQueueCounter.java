package eu.valnevan.pv.services.mq.telemetry.counters;

public interface IQueueCounter {
    public static final String QUEUE_COUNTER = "be.pvgroup.alfresco.mq.queues";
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
