/*
 * Describes one pipeline input document plus a set of dependency documents; Jackson deserializes
 * it by filling the nested Builder rather than calling a constructor.
 */
package eu.valnevan.alfred.inflow.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Set;

@JsonDeserialize(builder = PipelineInputPackage.Builder.class)
public interface PipelineInputPackage {

    PipelineInputDocument getInputDocument();

    /**
     * Being a Set, dependency documents equal under equals appear only once.
     */
    Set<PipelineInputDocument> getInputDependencies();

    /**
     * <p>
     * Builder for {@link PipelineInputPackage}
     * </p>
     */
    class Builder extends PipelineInputPackage_Builder {

    }
}
