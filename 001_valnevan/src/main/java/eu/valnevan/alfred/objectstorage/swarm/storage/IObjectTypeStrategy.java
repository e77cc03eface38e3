/*
 * Contract for mapping repository content URLs to object-store HTTP URLs on a given node and back,
 * and for deciding whether the object behind a content URL may be deleted.
 */
package eu.valnevan.alfred.objectstorage.swarm.storage;

import org.alfresco.service.cmr.repository.ContentIOException;

public interface IObjectTypeStrategy {

    String createObjectUrl(String contentUrl, String swarmNode)
            throws ContentIOException;

    String contentUrl2SwarmUrl(String contentUrl, String swarmNode) throws ContentIOException;

    String swarmUrl2ContentUrl(String swarmUrl);

    boolean canDeleteObject(String contentUrl);
}
