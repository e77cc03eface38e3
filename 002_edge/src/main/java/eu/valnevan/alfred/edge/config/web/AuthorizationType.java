/*
 * Names six authorization kinds a web configuration entry can select.
 */
package eu.valnevan.alfred.edge.config.web;

public enum AuthorizationType {
    PERMIT_ALL,
    ROLE,
    AUTHORITY,
    DENY_ALL,
    AUTHENTICATED,
    CUSTOM
}
