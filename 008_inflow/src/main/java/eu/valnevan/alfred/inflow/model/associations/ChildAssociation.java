/*
 * Describes one child association: parent and child references, association type, child name,
 * index and primary flag, deserialized by Jackson through the nested Builder.
 */
package eu.valnevan.alfred.inflow.model.associations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = ChildAssociation.Builder.class)
public interface ChildAssociation {

    String getParentRef();

    String getAssocTypeQName();

    String getChildRef();

    String getChildQName();

    int getIndex();

    boolean isPrimary();

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Builder extends ChildAssociation_Builder {

        public Builder() {
            // Index starts at -1, so input without an index keeps -1, not 0.
            setIndex(-1);
        }
    }

}
