/*
 * Reads one package from the form fields. A "package" field with value "start" opens a list of
 * documents that runs until the next "package" field, which is consumed as the end marker. A field
 * that is not a package marker is read as a single-document package.
 */
package eu.valnevan.alfred.inflow.backend.pipeline.alfresco.protocol.deserializer;

import eu.valnevan.alfred.inflow.model.PipelineDocument;
import eu.valnevan.alfred.inflow.model.PipelinePackage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.springframework.extensions.webscripts.servlet.FormData;

public class PipelinePackageDeserializer implements FormFieldDeserializer<PipelinePackage> {
	private PipelineDocumentDeserializer documentDeserializer = new PipelineDocumentDeserializer();

	@Override
	public PipelinePackage processFormFields(ListIterator<FormData.FormField> fields) throws IOException {
		List<PipelineDocument> docs = new ArrayList<>();
		// The iterator must have a next field, or this throws NoSuchElementException.
		FormData.FormField formField = fields.next();
		if (formField.getName().equalsIgnoreCase("package")) {
			if (!formField.getValue().equalsIgnoreCase("start")) {
				throw new RuntimeException("Protocol error, expected 'start' value for package formfield, but was "
						+ formField.getValue());
			}
			// next() peeks at the following field; if it is not a package marker, previous()
			// rewinds so the document reader sees the task field. A missing end marker simply
			// reads documents until the fields run out.
			while(fields.hasNext() && !fields.next().getName().equalsIgnoreCase("package")) {
				fields.previous();
				docs.add(documentDeserializer.processFormFields(fields));
			}
		} else {
			//"naked" document was sent, this is allowed and interpreted as a package with a single doc
			fields.previous();
			docs.add(documentDeserializer.processFormFields(fields));
		}
		return PipelinePackage.Builder.createFromDocuments(docs).build();
	}
}
