/*
 * Copies a property map into an unmodifiable map whose value lists are unmodifiable and stripped
 * of null entries; a null key, a null value list or a null map throws NullPointerException.
 */
package eu.valnevan.alfred.inflow.utils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class CollectionUtils {

    private CollectionUtils() {
    }

    public static Map<String, List<String>> toImmutableMap(Map<String, List<String>> properties) {
        return properties.entrySet()
                .stream()
                .collect(Collectors.toUnmodifiableMap(
                        Map.Entry::getKey,
                        e -> toImmutableList(e.getValue())));
    }

    public static List<String> toImmutableList(List<String> values) {
        return values.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toUnmodifiableList());
    }

}
