package eu.valnevan.alfred.edge.config.web;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * One rule of websecurity.requests: the paths (with an optional method and required query
 * parameters) and the authorization they need.
 */
@Data
public class WebRequest {

    private List<String> paths = new ArrayList<>();
    private String method;
    private List<String> queryParameters = new ArrayList<>();
    private AuthorizationType authorization;
    private List<String> roles = new ArrayList<>();
    private List<String> authorities = new ArrayList<>();
    /**
     * Bean name of the ReactiveAuthorizationManager of a CUSTOM rule.
     */
    private String manager;
}
