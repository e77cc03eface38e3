/*
 * Splits a whole multipart payload into packages by calling the package deserializer repeatedly on
 * the same iterator. Each call consumes one package's fields, so the loop ends when no fields are
 * left.
 */
package eu.valnevan.alfred.inflow.backend.pipeline.alfresco.protocol.deserializer;

import eu.valnevan.alfred.inflow.model.PipelinePackage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.springframework.extensions.webscripts.servlet.FormData;

public class PayLoadDeserializer implements FormFieldDeserializer<List<PipelinePackage>> {

	private PipelinePackageDeserializer packageDeserializer = new PipelinePackageDeserializer();

	@Override
	public List<PipelinePackage> processFormFields(ListIterator<FormData.FormField> fields) throws IOException {

		List<PipelinePackage> packs = new ArrayList<>();
		// Progress depends on every package call consuming at least one field; an empty payload
		// yields an empty list.
		while(fields.hasNext()) {
			packs.add(packageDeserializer.processFormFields(fields));
		}
		return packs;
	}
}
