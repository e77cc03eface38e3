/*
 * Reads one result from a shared iterator of form fields, leaving the iterator after the fields it
 * used.
 */
package eu.valnevan.alfred.inflow.backend.pipeline.alfresco.protocol.deserializer;

import java.io.IOException;
import java.util.ListIterator;

import org.springframework.extensions.webscripts.servlet.FormData;

public interface FormFieldDeserializer<R> {
    R processFormFields(ListIterator<FormData.FormField> parts) throws IOException;
}
