/*
 * Exposes lists of ancestors, child and parent child-associations, and target and source peer
 * associations; Jackson creates instances by filling the nested Builder from JSON.
 */
package eu.valnevan.alfred.inflow.model.associations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@JsonDeserialize(builder = Associations.Builder.class)
public interface Associations {

    List<Ancestor> getAncestors();

    List<ChildAssociation> getChildAssociations();

    List<ChildAssociation> getParentAssociations();

    List<PeerAssociation> getTargetAssociations();

    List<PeerAssociation> getSourceAssociations();

    /**
     * Unknown JSON fields are skipped instead of failing deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class Builder extends Associations_Builder {}
}
