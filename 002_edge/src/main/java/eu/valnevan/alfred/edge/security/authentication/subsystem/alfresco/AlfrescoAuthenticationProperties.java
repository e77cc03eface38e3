/*
 * Per-link Alfresco settings holding only the server base URL; they count as empty when that URL
 * is null, empty or whitespace.
 */
package eu.valnevan.alfred.edge.security.authentication.subsystem.alfresco;

import eu.valnevan.alfred.edge.security.authentication.configuration.AuthenticationProperties;

import lombok.Data;

import org.springframework.util.StringUtils;

@Data
public class AlfrescoAuthenticationProperties implements AuthenticationProperties {

    private String server;

    @Override
    public boolean isEmpty() {
        return !StringUtils.hasText(server);
    }
}
