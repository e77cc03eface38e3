/*
 * Pairs user lookup with per-chain-link setup by link id.
 */
package eu.valnevan.alfred.edge.security.authorization;

import org.springframework.security.core.userdetails.UserDetailsService;

public interface UserDetailsProvider extends UserDetailsService {
    void configure(String chainLinkId) throws Exception;
}
