/*
 * Declares a lookup that resolves a pipeline document to a node reference string.
 */
package eu.valnevan.alfred.inflow.backend.api;

import eu.valnevan.alfred.inflow.model.PipelineDocument;

public interface NodeLocatorService {

    String locateNode(PipelineDocument document);
}
