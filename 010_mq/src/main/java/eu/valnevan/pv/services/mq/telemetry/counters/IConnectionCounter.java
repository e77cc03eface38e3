/*
 * Names the connection meter, its client ID and state tag keys, and the started and closed values,
 * along with the two per-client events an implementation records.
 */
package eu.valnevan.pv.services.mq.telemetry.counters;

public interface IConnectionCounter {
    public static final String CONNECTION_COUNTER = "be.pvgroup.alfresco.mq.connections";
    public static final String CONNECTION_STARTED = "started";
    public static final String CONNECTION_CLOSED = "closed";
    public static final String TAG_CONNECTION_CLIENT_ID = "clientId";
    public static final String TAG_CONNECTION_STATE = "state";
    
    public void started(String clientID);
    public void closed(String clientID);
    
}
