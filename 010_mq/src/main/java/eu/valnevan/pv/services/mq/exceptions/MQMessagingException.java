/*
 * Unchecked failure raised by the message service for invalid session calls.
 */
package eu.valnevan.pv.services.mq.exceptions;

public class MQMessagingException extends RuntimeException {

    public MQMessagingException(final String message) {
        super(message);
    }
}
