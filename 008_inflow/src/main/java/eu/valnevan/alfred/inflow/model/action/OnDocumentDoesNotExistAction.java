/*
 * Outcome for a missing document; UploadActions.Builder defaults to CREATE.
 */
package eu.valnevan.alfred.inflow.model.action;

public enum OnDocumentDoesNotExistAction {
    CREATE,
    FAIL,
    NONE
}
