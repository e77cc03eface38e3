/*
 * Holds the in-memory authentication settings bound from configuration: an optional password
 * encoder, roles granted to every user, and the list of users.
 */
package eu.valnevan.alfred.edge.security.authentication.subsystem.inmemory;

import eu.valnevan.alfred.edge.security.authentication.configuration.AuthenticationProperties;
import eu.valnevan.alfred.edge.security.authentication.configuration.PasswordEncoderProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.util.StringUtils;

@Data
public class InMemoryAuthenticationProperties implements AuthenticationProperties {

    private PasswordEncoderProperties encoder;

    private String[] defaultRoles = new String[]{};

    private List<InMemoryUserProperties> users = new ArrayList<>();

    /**
     * Reports empty only when all three parts are unset: no encoder type with text, no users, and
     * a null or zero-length default role array.
     */
    @Override
    public boolean isEmpty() {
        return
                (encoder == null || ! StringUtils.hasText(encoder.getType()))
                && users.isEmpty()
                && (defaultRoles == null || defaultRoles.length <= 0);
    }

}
