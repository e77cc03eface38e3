/*
 * Lombok-generated bean for header settings; cacheControlEnabled is a Boolean and so may stay
 * null, unlike disable, which defaults to false.
 */
package eu.valnevan.alfred.edge.config.web;

import lombok.Data;

@Data
public class Headers {
    private boolean disable;
    private HeaderFrameOptions frameOptions;
    private String contentSecurityPolicy;
    private Boolean cacheControlEnabled;
    private HeaderXXssProtection xXssProtection;

}
