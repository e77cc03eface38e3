/*
 * Holds the configured authentication chain as plain strings and converts them, in order, to
 * AuthenticationChainLink objects on each getChainLinks call.
 */
package eu.valnevan.alfred.edge.security.authentication.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

@Data
public class AuthenticationChainProperties {

    private List<String> chain = new ArrayList<>();

    public List<AuthenticationChainLink> getChainLinks() {
        return chain.stream().map(AuthenticationChainLink::fromString).collect(Collectors.toList());
    }
}
