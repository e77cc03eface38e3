/*
 * Abstraction for reading the current Authentication as a reactive Mono.
 */
package eu.valnevan.alfred.edge.security.authentication;

import org.springframework.security.core.Authentication;

import reactor.core.publisher.Mono;

public interface ReactiveAuthenticationFacade {

    Mono<Authentication> getAuthentication();
}
