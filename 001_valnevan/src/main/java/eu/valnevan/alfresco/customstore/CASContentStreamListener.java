/*
 * Runs when a writer's stream closes and moves the writer's temporary file into the store adapter.
 * It reads the file's size and stores the content under the writer's URL and mimetype. The URL
 * returned by the adapter is then passed to the callback, and the temporary file is deleted. The
 * writer's getTempFile must return a file by the time of the close event, since its length is read
 * directly.
 */
package eu.valnevan.alfresco.customstore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.alfresco.service.cmr.repository.ContentIOException;
import org.alfresco.service.cmr.repository.ContentStreamListener;
import org.alfresco.util.ParameterCheck;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CASContentStreamListener implements ContentStreamListener {

    private static final Logger LOG = LoggerFactory.getLogger(CASContentStreamListener.class);

    private final StoreAdapter storeAdapter;
    private final CASContentWriter writer;
    private final IStoreAdaptorCallback callback;

    /**
     * All three collaborators are required; a null raises IllegalArgumentException at construction
     * instead of at stream close.
     */
    public CASContentStreamListener(StoreAdapter storeAdapter, CASContentWriter writer, IStoreAdaptorCallback callback)
    {

        if (storeAdapter == null) {
            throw new IllegalArgumentException("storeAdapter cannot be null");
        }
        if (writer == null) {
            throw new IllegalArgumentException("writer cannot be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }

        this.storeAdapter = storeAdapter;
        this.writer = writer;
        this.callback = callback;
    }

    @Override
    public void contentStreamClosed() throws ContentIOException
    {
        String contentUrl = writer.getContentUrl();
        final File file = writer.getTempFile();
        long size = file.length();
        Supplier<InputStream> inputStreamSupplier;

        // empty content is stored as a single space
        if (size == 0) {
            inputStreamSupplier = () -> new ByteArrayInputStream(" ".getBytes());
            size = 1;
        } else {
            // A supplier lets the adapter open the file when, and as often as, it calls get; each
            // get opens a new FileInputStream, and a missing file surfaces as a
            // ContentIOException.
            inputStreamSupplier = () -> {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    throw new ContentIOException("Cannot open file.", e);
                }
            };
        }

        // The size is recorded on the writer before storing, so for empty content the writer
        // reports 1, not 0.
        writer.setSize(size);

        LOG.debug("Retrieving temp file stream [url={}][size={}]", contentUrl, size);

        try {
            // Store, callback and cleanup run in that order. If storeObject throws, the error is
            // logged and rethrown, and the temporary file is left in place.
            String newContentUrl = storeAdapter.storeObject(contentUrl, inputStreamSupplier, size, writer.getMimetype());

            callback.afterObjectStored(newContentUrl);

            tryToCleanupTemporaryFile(file);

        } catch (ContentIOException se) {
            LOG.error("Failed to store file [url={}] in Swarm store: {}", contentUrl, se.getMessage(), se);
            throw se;
        }
    }

    /**
     * A failed deletion is logged at info and swallowed, so cleanup never undoes a successful
     * store.
     */
    private static void tryToCleanupTemporaryFile(File temporaryFile) {
        ParameterCheck.mandatory("temporaryFile", temporaryFile);

        try {
            Files.delete(temporaryFile.toPath());
        } catch (IOException e) {
            LOG.info("Failed to cleanup temporary file '{}'", temporaryFile, e);
        }
    }

}
