/*
 * Reads one document from the form-field iterator. It expects a "task*" field holding JSON and
 * optionally a following "content*" field whose stream becomes the document's content. The
 * iterator is left just after the last field it used.
 */
package eu.valnevan.alfred.inflow.backend.pipeline.alfresco.protocol.deserializer;

import eu.valnevan.alfred.inflow.model.JsonSerializer;
import eu.valnevan.alfred.inflow.model.PipelineDocument;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.extensions.webscripts.servlet.FormData;

public class PipelineDocumentDeserializer implements FormFieldDeserializer<PipelineDocument> {

    private static final Logger logger = LoggerFactory.getLogger(PipelineDocumentDeserializer.class);

    private final JsonSerializer jsonSerializer = new JsonSerializer();

    @Override
    public PipelineDocument processFormFields(ListIterator<FormData.FormField> fields) {
        FormData.FormField formField = fields.next();
        // A missing field name here ends in a NullPointerException, and any non-task field is a
        // protocol error.
        if (!formField.getName().startsWith("task")) {
            throw new RuntimeException("Protocol error, can't find 'task*' form field, but was "
                    + formField.getName());
        }

        String json = null;
        PipelineDocument pipelineDocument;
        // The try-with-resources closes only the task stream; the JSON text is kept so a parse
        // failure can report it.
        try (InputStream inputStream = formField.getInputStream()) {
            // we read all text first in order to have a string to report if error occurs
            json = new String(inputStream.readAllBytes());
            if (logger.isDebugEnabled()) {
                logger.debug("Received task: {}", json);
            }
            pipelineDocument = jsonSerializer.readValue(json, PipelineDocument.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Error parsing input task: "
                    + (json == null ? "can not be read" : json), e);
        }

        // Looks one field ahead: a content field is attached to a rebuilt document, and its stream
        // is passed on without being closed here.
        formField = fields.hasNext() ? fields.next() : null;
        if (formField != null && formField.getName() != null && formField.getName().startsWith("content")) {
            PipelineDocument.Builder builder = PipelineDocument.Builder.from(pipelineDocument);
            builder.getContentBuilder().setInputStream(formField.getInputStream());
            pipelineDocument = builder.build();
        } else if (formField != null) {
            // Any other following field belongs to the next document or package marker, so the
            // iterator steps back to leave it unread.
            fields.previous();
        }
        return pipelineDocument;
    }
}
