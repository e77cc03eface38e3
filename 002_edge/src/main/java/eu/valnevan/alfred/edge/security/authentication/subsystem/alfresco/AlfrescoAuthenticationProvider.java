/*
 * Authenticates username and password tokens by asking an Alfresco server for a login ticket
 * through AlfrescoRestProxy. A non-empty ticket means success and yields a new token with the same
 * username and password and no authorities. A 403 reply or an empty ticket becomes
 * BadCredentialsException. Any other error is logged and wrapped in
 * AuthenticationServiceException.
 */
package eu.valnevan.alfred.edge.security.authentication.subsystem.alfresco;

import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Authentication provider which uses an Alfresco instance to authenticate users
 */
@Slf4j
public class AlfrescoAuthenticationProvider implements AuthenticationProvider {

    private final AlfrescoRestProxy alfrescoProxy;

    AlfrescoAuthenticationProvider(AlfrescoRestProxy alfrescoRestProxy) {
        this.alfrescoProxy = alfrescoRestProxy;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // Only the name and credentials of the incoming token are used.
        return this.authenticate(authentication.getName(), authentication.getCredentials().toString());
    }

    Authentication authenticate(final String username, final String password) {

        // This check sits outside the try block, so a missing proxy surfaces as its own
        // IllegalStateException rather than as a generic service error.
        if (alfrescoProxy == null) {
            throw new IllegalStateException("Alfresco proxy not initialized");
        }

        log.debug("Trying to authenticate user {} against Alfresco", username);
        if (!this.authenticateAgainstAlfresco(username, password)) {
            throw new BadCredentialsException("Unable to authenticate against Alfresco, username: " + username);
        }

        // The three-argument constructor marks the token as authenticated.
        return new UsernamePasswordAuthenticationToken(username, password, Collections.emptyList());
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }

    private boolean authenticateAgainstAlfresco(final String username, final String password) {
        try {
            return StringUtils.hasText(this.alfrescoProxy.getAlfrescoTicket(username, password));
        } catch (Exception e) {
            // Only HTTP 403 is treated as wrong credentials. Any other client error, any server
            // error, and an IllegalStateException from an empty response body all go to the
            // service-error branch.
            if (e instanceof HttpClientErrorException && ((HttpClientErrorException) e).getStatusCode()
                    .equals(HttpStatus.FORBIDDEN)) {
                throw new BadCredentialsException("Unable to authenticate against Alfresco, username: " + username);
            } else {
                log.warn("Failed to authenticate against Alfresco, message: {}", e.getMessage());
                throw new AuthenticationServiceException("Unable to authenticate against Alfresco", e);
            }
        }
    }

}
