/*
 * Connects the repository's content store contract to one shared store adapter. Readers and
 * writers are built per URL around that adapter, and deletes and URL checks are passed straight to
 * it.
 */
package eu.valnevan.alfresco.customstore;

import org.alfresco.repo.content.AbstractContentStore;
import org.alfresco.service.cmr.repository.ContentIOException;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CASContentStore extends AbstractContentStore {

    private static final Logger LOG = LoggerFactory.getLogger(CASContentStore.class);

    private StoreAdapter storeAdapter;

    public CASContentStore(StoreAdapter storeAdapter) {
        this.storeAdapter = storeAdapter;
    }

    @Override
    public ContentReader getReader(String contentUrl) throws ContentIOException {
        try {
            // Building the reader makes no adapter request; any exception raised while building it
            // is wrapped in a ContentIOException naming the URL.
            return new CASContentReader(contentUrl, storeAdapter);
        } catch (Exception globalExcp) {
            throw new ContentIOException("DbContentStore Failed to get reader for URL: " + contentUrl, globalExcp);
        }
    }

    @Override
    protected ContentWriter getWriterInternal(ContentReader existingContentReader, String newContentUrl) throws ContentIOException {
        try {
            String contentUrl = null;

            // The caller's URL is used when it is non-null and non-empty; otherwise the adapter
            // creates one. The writer's URL can still change after storing, through its callback.
            if (newContentUrl != null && !newContentUrl.equals("")) {
                contentUrl = newContentUrl;
            } else {
                contentUrl = storeAdapter.createNewUrl();
            }

            LOG.debug("URL to be used for the new content to write: {}", contentUrl);

            return new CASContentWriter(contentUrl, existingContentReader, storeAdapter);
        } catch (Exception globalExcp) {
            LOG.error("Failed to get writer. ", globalExcp);
            throw new ContentIOException("Failed to get writer.", globalExcp);
        }
    }

    @Override
    public boolean delete(String url) {
        LOG.debug("Deleting file content from store [url={}]", url);

        boolean deleted = storeAdapter.deleteObject(url);

        // Found and missing objects both give true, so callers cannot tell them apart; exceptions
        // from deleteObject are not caught here.
        if (!deleted) {
            // log a warning - but return success always for a delete
            LOG.warn("Object to delete [url={}] was not found ! ==> SKIP", url);
        }
        return true;
    }

    @Override
    public boolean isWriteSupported() {
        return true;
    }

    @Override
    public boolean isContentUrlSupported(String contentUrl) {
        LOG.debug("isContentUrlSupported({})", contentUrl);

        // Null is rejected before the adapter is asked; for any other string the adapter alone
        // decides support.
        if (contentUrl == null) {
            throw new IllegalArgumentException("The contentUrl may not be null");
        }
        return storeAdapter.isUrlSupported(contentUrl);
    }
}
