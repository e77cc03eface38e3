package eu.valnevan.alfred.inflow.model;

/**
 * The InflowDocumentException can be thrown for custom exceptions inside the document pipeline for a specific document,
 * allowing to properly log from inside the document pipeline.
 * This means nothing more, the document pipeline does not process this exception specially.
 */
public class InflowDocumentException extends RuntimeException {
    public InflowDocumentException(PipelineDocument pd, Throwable cause) {
        // The document name is read at construction, so pd and its metadata must be non-null.
        super("Exception for document '" + pd.getMetadata().getName() + "'", cause);
    }

    public InflowDocumentException(PipelineDocument pd, String message) {
        super("Exception for document '" + pd.getMetadata().getName() + "': " + message);
    }
}
