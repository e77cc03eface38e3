/*
 * Outcome for an existing document; UploadActions.Builder defaults to VALIDATE.
 */
package eu.valnevan.alfred.inflow.model.action;

public enum OnDocumentExistsAction {
    UPDATE,
    REPLACE,
    FAIL,
    VALIDATE,
    DELETE,
    NONE
}
