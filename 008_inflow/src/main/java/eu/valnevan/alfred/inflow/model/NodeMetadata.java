package eu.valnevan.alfred.inflow.model;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import eu.valnevan.alfred.inflow.alfrescoWrapper.ContentModel;
import eu.valnevan.alfred.inflow.utils.CollectionUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * NodeMetadata is a description of the metadata of a content node. This metadata includes all descriptive information,
 * like {@link #getProperties()} or {@link #getAspects()}, enough to create and update a content node.
 */
@JsonDeserialize(builder = NodeMetadata.Builder.class)
public interface NodeMetadata {

    /**
     * name is a property used to identify nodes in paths and searches.
     *
     * @return The value of the {@code name} attribute
     */
    @Nullable
    String getName();

    /**
     * type indicates the content node type (cm:content for example)
     *
     * @return The value of the {@code type} attribute
     */
    String getType();

    /**
     * aspects are strings indicating the aspects applied to the content node (cm:described for example)
     * use {@link #getMutableAspects} instead.
     *
     * @return The value of the {@code aspects} attribute
     */
    @Deprecated
    @JsonIgnore
    default List<String> getAspects() {
        // This is kept for older callers and returns toImmutableList of the mutable aspects.
        // @JsonIgnore makes "aspects" serialize only through getMutableAspects.
        return CollectionUtils.toImmutableList(getMutableAspects());
    }

    /**
     * aspects are strings indicating the aspects applied to the content node (cm:described for example)
     *
     * @return The value of the {@code aspects} attribute
     */
    @JsonGetter("aspects")
    List<String> getMutableAspects();

    /**
     * properties is a map of strings describing the metadata for the content node, with the
     * property name as the key, and the value(s) as a list of strings. Properties with
     * multiple values have a list with each value in a string. If a single value is used, a
     * list with one string is to be provided.
     * use {@link #getMutableProperties} instead.
     *
     * @return The value of the {@code properties} attribute
     */
    @Deprecated
    @JsonIgnore
    default Map<String, List<String>> getProperties() {
        // This returns toImmutableMap of the mutable properties. @JsonIgnore makes "properties"
        // serialize only through getMutableProperties.
        return CollectionUtils.toImmutableMap(getMutableProperties());
    }

    /**
     * properties is a map of the metadata for the content node, with the property name as the key
     * and the value(s) as a list of strings.
     *
     * @return The value of the {@code properties} attribute
     */
    @JsonGetter("properties")
    Map<String, List<String>> getMutableProperties();

    /**
     * path provides an alternative way of identifying an existing node or the parent of where
     * a new node should be created
     *
     * @return The value of the {@code path} attribute
     */
    String getPath();

    /**
     * This builder keeps the older method names as aliases of the mutable variants and refuses
     * properties that have their own setters.
     */
    class Builder extends NodeMetadata_Builder {

        /**
         * Jackson fills "properties" through this method when building from JSON.
         */
        @JsonProperty("properties")
        public Builder putAllProperties(Map<? extends String, ? extends List<String>> properties) {
            return putAllMutableProperties(properties);
        }

        public Builder putProperties(String key, String value) {
            // A single value is wrapped in a one-element list, following the rule that every
            // property maps to a list. The call goes through putMutableProperties, so the key
            // checks still apply.
            return putProperties(key, Collections.singletonList(value));
        }

        @Override
        public Builder putMutableProperties(String key, List<String> values) {
            // Name and content must be set through their dedicated builder methods, so both the
            // literal key and the ContentModel constant are refused here. A null key throws
            // NullPointerException at key.equals.
            if (key.equals("cm:name")) {
                throw new IllegalArgumentException(getDedicatedMethodSetNameErrorMsg("cm:name"));
            }
            if (key.equals(ContentModel.PROP_NAME)) {
                throw new IllegalArgumentException(getDedicatedMethodSetNameErrorMsg(ContentModel.PROP_NAME));
            }
            if (key.equals("cm:content")) {
                throw new IllegalArgumentException(
                        getDedicatedMethodContentDataErrorMsg("cm:content"));
            }
            if (key.equals(ContentModel.PROP_CONTENT)) {
                throw new IllegalArgumentException(getDedicatedMethodContentDataErrorMsg(ContentModel.PROP_CONTENT));
            }
            // Only keys that passed every check reach the parent map.
            return super.putMutableProperties(key, values);
        }

        public Builder putProperties(String key, List<String> values) {
            return putMutableProperties(key, values);
        }

        /**
         * Jackson fills "aspects" through this method when building from JSON.
         */
        @JsonProperty("aspects")
        public Builder addAllAspects(List<String> entries) {
            return addAllMutableAspects(entries);
        }

        public Builder addAspects(String... entries) {
            return addAllMutableAspects(Arrays.asList(entries));
        }

        public Builder clearProperties() {
            return clearMutableProperties();
        }

        public Builder mutateProperties(Consumer<? super Map<String, List<String>>> mutator) {
            return mutateMutableProperties(mutator);
        }

        @JsonProperty("properties")
        public Map<String, List<String>> getProperties() {
            return getMutableProperties();
        }

        private String getDedicatedMethodSetNameErrorMsg(String key) {
            return "Property " + key + " not allowed, use the dedicated method setName()";
        }

        private String getDedicatedMethodContentDataErrorMsg(String key) {
            return "Property " + key + " not allowed, use the dedicated method setContentDataString()";
        }
    }
}
