/*
 * Lists three frame-options choices for header configuration; the constants carry no data.
 */
package eu.valnevan.alfred.edge.config.web;

public enum HeaderFrameOptions {
    DENY,
    SAME_ORIGIN,
    DISABLE

}
