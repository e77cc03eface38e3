/*
 * Immutable holder for a verified token's claims that rejects null at construction.
 */
package eu.valnevan.alfred.edge.jwt.consumer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.util.Objects;

public final class JwtTokenValidationResult {

    private final Claims claims;

    public JwtTokenValidationResult(Claims claims) {
        this.claims = Objects.requireNonNull(claims, "Claims must not be null");
    }

    /**
     * Hands out a new Claims built from the stored map, not the stored instance.
     */
    public Claims getClaims() {
        return Jwts.claims(claims);
    }

    public String getUsername() {
        return claims.getSubject();
    }
}
