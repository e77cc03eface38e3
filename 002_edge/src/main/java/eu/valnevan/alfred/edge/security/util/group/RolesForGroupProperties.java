/*
 * Holds group-to-roles mappings and derives a lookup map from them, keyed by the upper-cased group
 * name.
 */
package eu.valnevan.alfred.edge.security.util.group;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public interface RolesForGroupProperties {

    List<GroupMapping> getGroupMapping();

    default boolean hasRolesForGroupMap() {
        return !getGroupMapping().isEmpty();
    }

    /**
     * Groups differing only in case, such as "Dev" and "DEV", give the same key, so toMap throws
     * IllegalStateException.
     */
    default Map<String, List<String>> getRolesForGroupMap() {
        return getGroupMapping()
                .stream()
                .collect(
                        Collectors.toMap(mapping -> mapping.getGroup().toUpperCase(), GroupMapping::getRoles
                        ));
    }

}
