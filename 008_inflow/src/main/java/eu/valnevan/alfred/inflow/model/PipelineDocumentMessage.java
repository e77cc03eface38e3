/*
 * Describes one message tied to a pipeline document: a type, description, level, optional text and
 * timestamp. The static factories all go through create, which fills a Builder whose constructor
 * already presets an empty description and the current time.
 */
package eu.valnevan.alfred.inflow.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;
import java.util.Optional;

@JsonDeserialize(builder = PipelineDocumentMessage.Builder.class)
public interface PipelineDocumentMessage {

    /**
     * Type strings for the info and error factories below; getType returns whatever string was
     * set.
     */
    String TYPE_CREATED = "Created";
    String TYPE_UPDATED = "Updated";
    String TYPE_DELETED = "Deleted";
    String TYPE_EXISTS = "Node already exists";
    String TYPE_DOES_NOT_EXIST = "Node does not exist";

    /**
     * The 'type' of the message.
     */
    String getType();

    /**
     * The human readable description of the message
     */
    String getDescription();

    /**
     * The message level
     */
    PipelineDocument.MessageLevel getLevel();

    /**
     * The message, if present
     */
    Optional<String> getMessage();

    /**
     * The timestamp of this message
     */
    Date getTimestamp();

    /**
     * Passes null as the text, which create hands to setNullableMessage.
     */
    static PipelineDocumentMessage info(String type) {
        return create(PipelineDocument.MessageLevel.INFO, type, null);
    }

    static PipelineDocumentMessage info(String type, String message) {
        return create(PipelineDocument.MessageLevel.INFO, type, message);
    }

    static PipelineDocumentMessage error(String type, String message) {
        return create(PipelineDocument.MessageLevel.ERROR, type, message);
    }

    static PipelineDocumentMessage create(PipelineDocument.MessageLevel level, String type, String message) {
        // Description and timestamp are not set here, so they keep the defaults from the Builder
        // constructor.
        return new Builder().setLevel(level).setType(type).setNullableMessage(message).build();
    }

    class Builder extends PipelineDocumentMessage_Builder {

        public Builder() {
            super();
            setDescription(""); // Default description
            // The timestamp records when the builder was constructed, not when build is called.
            setTimestamp(new Date());
        }
    }
}
