package eu.valnevan.alfred.edge.security.authentication.subsystem.ldap;

import eu.valnevan.alfred.edge.security.authentication.configuration.AuthenticationProperties;
import eu.valnevan.alfred.edge.security.util.group.GroupMapping;
import eu.valnevan.alfred.edge.security.util.group.RolesForGroupProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class LdapAuthenticationProperties implements AuthenticationProperties, RolesForGroupProperties {

    /**
     * Required: LdapContextSourceCreator reads its url and authentication without null checks.
     */
    private LdapContextProperties server;

    /**
     * Username that is returned is the subject for alfresco
     */
    private String userNameAttribute;
    /**
     * When set, the subsystem clears userSearchBase and userSearchFilter, so users are located by
     * this pattern instead of by search.
     */
    private String userDnPattern;
    /**
     * Filter used to find a user object in the directory server. Standard is {0} is the username used login
     */
    private String userSearchFilter;
    /**
     * Base DN of the subtree which the userSearchFilter is applied
     */
    private String userSearchBase;

    /**
     * The filter for matching group entries within the ldap.
     */
    private String groupSearchFilter = "";

    /**
     * The name of the attribute at the group entry which contains the group's name.
     * This will be returned as the authority name.
     */
    private String groupRoleAttribute = "cn";

    /**
     * Base DN of the subtree which the groupSearchFilter is applied
     */
    private String groupSearchBase;

    /**
     * Whether the groupSearchBase should be searched in a subtree
     */
    private boolean groupSearchTree;

    /**
     * Adds the given prefix to results matching the group role attribute
     */
    private String rolePrefix = "";

    /**
     * Empty by default. A RoleMapper is installed only when hasRolesForGroupMap() is true.
     */
    private List<GroupMapping> groupMapping = new ArrayList<>();

}
