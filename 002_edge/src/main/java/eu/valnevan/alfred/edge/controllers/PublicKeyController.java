/*
 * Serves GET /keys as JSON, returning the producer's public key set converted to a map by
 * toJSONObject.
 */
package eu.valnevan.alfred.edge.controllers;

import eu.valnevan.alfred.edge.jwt.JWTProducer;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@Slf4j
@RestController
@RequiredArgsConstructor
public class PublicKeyController {

    private final JWTProducer jwtProducer;

    @GetMapping(path = "/keys", produces = MediaType.APPLICATION_JSON_VALUE)
    public Mono<Map<String, Object>> getKeys() {
        log.info("Getting keys");
        // A null producer yields an empty Mono, so the response has no body.
        return jwtProducer == null ? Mono.empty() : Mono.just(jwtProducer.getPublicKeys().toJSONObject());
    }
}
