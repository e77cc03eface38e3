/*
 * Models a typed link from a source reference to a target reference, which Jackson builds from
 * JSON through the nested builder while skipping unknown fields.
 */
package eu.valnevan.alfred.inflow.model.associations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = PeerAssociation.Builder.class)
public interface PeerAssociation {

    String getSourceRef();

    String getTargetRef();

    String getAssocTypeQName();

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Builder extends PeerAssociation_Builder {

    }
}
