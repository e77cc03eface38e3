/*
 * Status values that setStatusOfAllDocuments applies to every pipeline document.
 */
package eu.valnevan.alfred.inflow.model;

public enum Status {
    NONE,
    UPLOADED,
    FAILED
}
