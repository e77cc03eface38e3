/*
 * Turns the groups a user holds into Spring Security role authorities, using a group-to-roles
 * table from RolesForGroupProperties. Group names are upper-cased before lookup, and groups with
 * no entry are dropped. The collected roles are de-duplicated and prefixed with "ROLE_" where it
 * is missing.
 */
package eu.valnevan.alfred.edge.security.util.group;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.authority.mapping.GrantedAuthoritiesMapper;

public class RoleMapper implements GrantedAuthoritiesMapper {

    private static final Logger log = LoggerFactory.getLogger(RoleMapper.class);
    private static final String PREFIX = "ROLE_";
    private final RolesForGroupProperties properties;

    public RoleMapper(RolesForGroupProperties properties) {
        this.properties = properties;
    }

    @Override
    public Collection<? extends GrantedAuthority> mapAuthorities(Collection<? extends GrantedAuthority> authorities) {
        // The map is rebuilt from the properties on every call, with upper-case keys, so a granted
        // "admins" finds the "ADMINS" entry.
        Map<String, List<String>> rolesMap = properties.getRolesForGroupMap();
        // Duplicates are removed before the prefix is added, so roles "ADMIN" and "ROLE_ADMIN"
        // from two groups both become "ROLE_ADMIN" and appear twice.
        return authorities
                .stream()
                .peek(authority -> log.info("User belongs to group = {}", authority.getAuthority()))
                .map(authority -> rolesMap.get(authority.getAuthority().toUpperCase()))
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .distinct()
                .map(roleName -> roleName.startsWith(PREFIX) ? roleName : PREFIX + roleName)
                .map(SimpleGrantedAuthority::new)
                .peek(role -> log.info("Granted Authority = {}", role))
                .collect(Collectors.toList());
    }

}
