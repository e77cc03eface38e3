/*
 * Names the session meter, its state tag and four state values, one for each lifecycle method. The
 * rollback method pairs with the value "rollbacks".
 */
package eu.valnevan.pv.services.mq.telemetry.counters;

public interface ISessionCounter {
    public static final String SESSION_COUNTER = "be.pvgroup.alfresco.mq.sessions";
    public static final String SESSION_CREATED = "created";
    public static final String SESSION_COMMITTED = "committed";
    public static final String SESSION_ROLLBACKS = "rollbacks";
    public static final String SESSION_CLOSED = "closed";
    public static final String TAG_SESSION_STATE = "state";
    
    public void created();
    public void committed();
    public void rollback();
    public void closed();
}
