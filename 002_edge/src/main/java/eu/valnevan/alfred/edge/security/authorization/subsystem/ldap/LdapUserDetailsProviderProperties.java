/*
 * Holds the LDAP settings for loading user details: server address and bind credentials, where and
 * how users and groups are searched, how group entries map to roles, and connection pooling
 * options.
 */
package eu.valnevan.alfred.edge.security.authorization.subsystem.ldap;

import eu.valnevan.alfred.edge.security.authentication.subsystem.ldap.LdapAuthenticationType;
import eu.valnevan.alfred.edge.security.authorization.configuration.UserDetailsProviderProperties;
import eu.valnevan.alfred.edge.security.util.group.GroupMapping;
import eu.valnevan.alfred.edge.security.util.group.RolesForGroupProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field.
 */
@Data
public class LdapUserDetailsProviderProperties implements UserDetailsProviderProperties, RolesForGroupProperties {

    private String url;

    private String baseDn;

    /**
     * Uses simple authentication unless another type is set.
     */
    private LdapAuthenticationType authentication = LdapAuthenticationType.SIMPLE;

    private String bindUser;

    private String bindPassword;

    private String userNameAttribute;

    private String userSearchBase;

    private String userSearchFilter;

    private String groupSearchBase;

    private String groupSearchFilter;

    private boolean groupSearchTree = true;

    private String groupRoleAttribute = "cn";

    private String rolePrefix = "";

    /**
     * Starts as an empty mutable list, so it is non-null until a setter replaces it.
     */
    private List<GroupMapping> groupMapping = new ArrayList<>();

    private boolean usernameAttributeOnly = false;

    private boolean groupFetchingEnabled = true;

    /**
     * Each instance gets its own default pooling settings object.
     */
    private LdapPoolingProperties ldapPooling = new LdapPoolingProperties();
}
