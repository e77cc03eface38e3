/*
 * Holds web security settings for login and logout paths, OIDC logout redirect, request rules,
 * headers and CSRF, with defaults for the paths.
 */
package eu.valnevan.alfred.edge.config;

import eu.valnevan.alfred.edge.config.web.Headers;
import eu.valnevan.alfred.edge.config.web.WebRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class WebSecurityProperties {

    // General login properties
    private String login = "/login";
    /**
     * A LinkedHashMap keeps the configured logins in their declared order.
     */
    private Map<String, String> specificLogins = new LinkedHashMap<>();
    private String logout = "/logout";
    /**
     * The default sends the user back to the login page with a logout query flag.
     */
    private String successLogout = "/login?logout";

    // OIDC Specific logout properties
    private String postLogoutRedirectUri;

    // Request item
    private List<WebRequest> requests = new ArrayList<>();

    // Header settings
    private Headers headers;

    // Security
    private boolean csrfDisable;

}
