package eu.valnevan.pv.services.mq.telemetry.counters;

public interface IConnectionCounter {
    /**
     * Same constant name as in ISessionCounter but a different value; a class implementing both
     * would need to qualify it.
     */
    public static final String SESSION_COUNTER = "be.pvgroup.alfresco.mq.connections";
    public static final String SESSION_STARTED = "started";
    public static final String SESSION_CLOSED = "closed";
    public static final String TAG_CONNECTION_CLIENT_ID = "clientId";
    public static final String TAG_CONNECTION_STATE = "state";
    
    public void started(String clientID);
    public void closed(String clientID);
    
}
