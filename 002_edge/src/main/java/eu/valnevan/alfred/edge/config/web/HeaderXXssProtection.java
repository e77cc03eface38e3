/*
 * A two-valued switch for the X-XSS-Protection choice in header configuration.
 */
package eu.valnevan.alfred.edge.config.web;

public enum HeaderXXssProtection {
    ENABLED,
    DISABLED
}
