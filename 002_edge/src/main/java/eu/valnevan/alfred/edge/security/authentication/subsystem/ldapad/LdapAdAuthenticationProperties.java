/*
 * Holds the bound settings for one Active Directory authentication chain link, which the LDAP AD
 * subsystem reads when it builds its provider; Lombok generates the accessors.
 */
package eu.valnevan.alfred.edge.security.authentication.subsystem.ldapad;

import eu.valnevan.alfred.edge.security.authentication.configuration.AuthenticationProperties;
import eu.valnevan.alfred.edge.security.util.group.GroupMapping;
import eu.valnevan.alfred.edge.security.util.group.RolesForGroupProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class LdapAdAuthenticationProperties implements AuthenticationProperties, RolesForGroupProperties {

    private String domain;
    private String url;
    private String baseDn;
    private String userNameAttribute;
    private String userSearchFilter;
    /**
     * Attribute used as the role name of a group; it defaults to cn whenever the configuration
     * leaves it out.
     */
    private String groupRoleAttribute = "cn";
    private boolean groupSearchTree;
    /**
     * Starts as an empty list, so unconfigured mappings never leave the field null.
     */
    private List<GroupMapping> groupMapping = new ArrayList<>();
}
