/*
 * Jackson creates Ancestor instances from JSON through the nested Builder, which ignores unknown
 * properties.
 */
package eu.valnevan.alfred.inflow.model.associations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@JsonDeserialize(builder = Ancestor.Builder.class)
public interface Ancestor {

    String getRef();

    List<String> getPath();

    String getChildRef();

    String getChildType();

    String getChildAssocType();

    String getChildAssocName();

    QNamePathMatch getQNamePathMatch();

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Builder extends Ancestor_Builder {

        public Builder() {
            // Presets the match to a freshly built default, so it is set even when the JSON omits
            // it.
            setQNamePathMatch(new QNamePathMatch.Builder().build());
        }
    }
}
