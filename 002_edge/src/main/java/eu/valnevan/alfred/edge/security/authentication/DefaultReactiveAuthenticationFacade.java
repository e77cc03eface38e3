/*
 * Exposes the current Authentication from the reactive security context held in the Reactor
 * subscription context; with no security context present the returned Mono is empty.
 */
package eu.valnevan.alfred.edge.security.authentication;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;

import reactor.core.publisher.Mono;

public class DefaultReactiveAuthenticationFacade implements ReactiveAuthenticationFacade {

    @Override
    public Mono<Authentication> getAuthentication() {
        return ReactiveSecurityContextHolder.getContext().map(SecurityContext::getAuthentication);
    }
}
