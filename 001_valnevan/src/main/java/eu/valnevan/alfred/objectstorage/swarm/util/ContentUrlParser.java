package eu.valnevan.alfred.objectstorage.swarm.util;

import org.alfresco.service.cmr.repository.ContentIOException;

/**
 * Parses the url's of the resources in the custom object store.
 */
public class ContentUrlParser {

    /**
     * Gives exactly the same result as extractObjectName.
     */
    public static String extractUuid(String contentUrl) {
        return extractObjectName(contentUrl);
    }

    public static String extractObjectName(String contentUrl) {
        String errorMessage = "Unsupported url: '" + contentUrl + "'";

        if (contentUrl == null || contentUrl.isEmpty()) {
            throw new ContentIOException(errorMessage + ", contentUrl cannot be empty");
        }

        String[] storeProtocolSplit = contentUrl.split("://");
        if (storeProtocolSplit.length != 2) {
            throw new ContentIOException(errorMessage);
        }

        String uriPath = storeProtocolSplit[1];
        if (uriPath == null || uriPath.isEmpty()) {
            throw new ContentIOException(errorMessage);
        }

        if (!uriPath.contains("/")) {
            return uriPath;
        }

        //Some more data is used in the url
        String[] uriPathSplitOnSlash = uriPath.split("/");
        if (uriPathSplitOnSlash.length == 1 || uriPathSplitOnSlash[1].isEmpty()) {
            throw new ContentIOException(errorMessage + ", contentUrl ending with unexpected slash");
        }

        if (uriPathSplitOnSlash.length > 2) {
            throw new ContentIOException(errorMessage + ", contentUrl contains too many path arguments");
        }
        return uriPathSplitOnSlash[1];
    }
}
