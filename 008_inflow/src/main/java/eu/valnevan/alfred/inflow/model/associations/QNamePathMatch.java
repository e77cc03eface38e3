/*
 * Describes a match filter holding an optional maximum node id and a list of creator names;
 * Jackson builds it through the nested Builder, whose constructor presets both values.
 */
package eu.valnevan.alfred.inflow.model.associations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

@JsonDeserialize(builder = QNamePathMatch.Builder.class)
public interface QNamePathMatch {

    long QNAME_PATH_MACH_DEFAULT_MAX_NODE_ID = 869;

    List<String> QNAME_PATH_MATCH_DEFAULT_CREATORS = Collections.singletonList("System");

    Optional<Long> getMaxNodeId();

    List<String> getCreators();

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Builder extends QNamePathMatch_Builder {

        /**
         * Jackson's creators setter (addAllCreators) appends, so JSON-supplied creators follow
         * "System" instead of replacing it; call clearCreators first to drop it.
         */
        public Builder() {
            // default creators and max node id
            this.addCreators("System");
            this.setMaxNodeId(QNAME_PATH_MACH_DEFAULT_MAX_NODE_ID);
        }
    }
}
