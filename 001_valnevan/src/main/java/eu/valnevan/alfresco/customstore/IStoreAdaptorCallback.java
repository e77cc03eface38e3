/*
 * Receives the content URL returned by the store adapter after storing.
 */
package eu.valnevan.alfresco.customstore;

public interface IStoreAdaptorCallback {

    void afterObjectStored(String newContentUrl);
}
