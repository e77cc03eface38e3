package eu.valnevan.alfred.edge.security.authentication.subsystem.inmemory;

import lombok.Data;

/**
 * One user of an in-memory chain link.
 */
@Data
public class InMemoryUserProperties {

    private String id;
    private String password;
    private String[] roles = new String[]{};
}
