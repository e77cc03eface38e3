/*
 * Names the notification meter, its state tag and the success, failed and skipped values. Each of
 * the three methods records one outcome, with no queue or client tag.
 */
package eu.valnevan.pv.services.mq.telemetry.counters;

public interface INotificationCounter {
    public static final String NOTIFICATION_COUNTER = "be.pvgroup.alfresco.mq.notifications";
    public static final String NOTIFICATION_SUCCESS = "success";
    public static final String NOTIFICATION_FAILURE = "failed";  
    public static final String NOTIFICATION_SKIPPED = "skipped"; 
    public static final String TAG_NOTIFICATION_STATE = "state";
    
    public void success();
    public void failure();
    public void skipped();
}
