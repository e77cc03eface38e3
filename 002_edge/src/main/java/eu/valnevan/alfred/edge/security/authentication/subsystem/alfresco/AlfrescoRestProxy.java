/*
 * Obtains an Alfresco login ticket for a username and password.
 */
package eu.valnevan.alfred.edge.security.authentication.subsystem.alfresco;

public interface AlfrescoRestProxy {
    String getAlfrescoTicket(final String username, final String password);
}
