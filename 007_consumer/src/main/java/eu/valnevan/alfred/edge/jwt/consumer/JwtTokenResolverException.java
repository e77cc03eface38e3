/*
 * Unchecked exception raised when the verification public key cannot be loaded from the configured
 * keystore, carrying the underlying cause.
 */
package eu.valnevan.alfred.edge.jwt.consumer;

public class JwtTokenResolverException extends RuntimeException {

    public JwtTokenResolverException(final String errorMessage) {
        super(errorMessage);
    }

    public JwtTokenResolverException(final String errorMessage, final Throwable cause) {
        super(errorMessage, cause);
    }

    public JwtTokenResolverException(final Throwable cause) {
        super(cause);
    }
}
