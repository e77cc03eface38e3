/*
 * Read-only view of one input document, with a cycle id, status, optional paths and node content;
 * Jackson builds it from JSON through the nested Builder.
 */
package eu.valnevan.alfred.inflow.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Optional;

@JsonDeserialize(builder = PipelineInputDocument.Builder.class)
public interface PipelineInputDocument {

    long getCycleId();

    Status getStatus();

    Optional<String> getInputPath();
    Optional<String> getRelativePath();

    NodeContent getContent();

    class Builder extends PipelineInputDocument_Builder {

        public Builder() {
            // Status starts as NONE, so JSON without a status yields NONE.
            this.setStatus(Status.NONE);
        }
    }
}
