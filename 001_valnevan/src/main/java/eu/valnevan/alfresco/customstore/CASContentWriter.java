package eu.valnevan.alfresco.customstore;

import eu.valnevan.alfred.objectstorage.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;

import org.alfresco.repo.content.AbstractContentWriter;
import org.alfresco.repo.content.filestore.FileContentReader;
import org.alfresco.service.cmr.repository.ContentIOException;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentStreamListener;
import org.alfresco.util.GUID;
import org.alfresco.util.TempFileProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CASContentWriter: a simple class which extends AbstractContentWriter so as
 * to implement just the 'createReader' and to provide the parts for the
 * writeable byte channel : i.e. write.
 *
 * Content is written to a temporary file and handed to the store adapter
 * once the stream is closed.
 */
public class CASContentWriter extends AbstractContentWriter {

    private static final Logger LOG = LoggerFactory.getLogger(CASContentWriter.class);

    /**
     * Base name of the temp file. Changing it affects only files created afterwards.
     */
    private String uuid;
    private File tempFile;
    private long size = 0L;
    private StoreAdapter storeAdapter;

    public CASContentWriter(String contentUrl, ContentReader existingContentReader,
            StoreAdapter storeAdapter) {
        super(contentUrl, existingContentReader);

        this.storeAdapter = storeAdapter;
        // One listener per writer uploads the content when the stream closes.
        this.uuid = GUID.generate();

        // register a callback so that we get notified when a stream is closed
        ContentStreamListener listener = new CASContentStreamListener(this.storeAdapter, this, new ObjectStoredCallback());
        this.addListener(listener);
    }

    /**
     * Creates a reader for the written content: a <code>CASContentReader</code> when the
     * content is available in the object store, otherwise a <code>FileContentReader</code>
     * on the temporary file of this writer.
     */
    @Override
    protected ContentReader createReader() throws ContentIOException
    {
        // Check if content was written using the object store or it was just written
        // to a file (meaning getDirectWritableChannel was not called)
        if (storeAdapter.isObjectAvailable(getContentUrl())) {
            return new CASContentReader(getContentUrl(), storeAdapter);
        }

        // A null temp file means no writable channel was ever opened.
        if (tempFile == null) {
            String message = "CASContentWriter#createReader called for contentUrl '" + getContentUrl() +
                    "', but content is not available in object storage or as temporary file";
            throw new ContentIOException(message);
        }
        if (!Files.exists(tempFile.toPath())) {
            String message = "CASContentWriter#createReader called for contentUrl '" + getContentUrl() +
                    "', but it's temporary file '" + tempFile.toString() +
                    "' doesn't seem to exist";
            throw new ContentIOException(message);
        }

        // it hasn't been written to the object store, so return a reader that reads directly from the temp file
        FileContentReader reader = new FileContentReader(tempFile, this.getContentUrl());
        // FileContentReader gets the mimetype and encoding copied from this writer.
        reader.setMimetype(this.getMimetype());
        reader.setEncoding(this.getEncoding());
        return reader;
    }

    private class ObjectStoredCallback implements IStoreAdaptorCallback {

        @Override
        public void afterObjectStored(String newContentUrl)
        {
            // A blank URL is ignored, so the writer keeps its previous URL.
            if (StringUtil.isBlank(newContentUrl)) {
                LOG.warn("afterObjectStored(null) - ignoring value");
                return;
            }

            LOG.debug("Setting content-url: {}", newContentUrl);
            // Readers created after this use the new URL.
            CASContentWriter.this.setContentUrl(newContentUrl);
        }
    }


    private OutputStream getOutstreamThroughFile()
    {
        try {

            LOG.debug("Creating temp file [uuid={}]", uuid);

            // Every call creates a new temp file and replaces the field; only the last one is
            // uploaded on close.
            tempFile = TempFileProvider.createTempFile(uuid, ".bin");

            OutputStream outStream = new FileOutputStream(tempFile);

            LOG.debug("Returning write channel to temp file [uuid={}]", uuid);

            return outStream;

        } catch (Exception excp) {
            // Any failure creating or opening the file becomes a ContentIOException.
            throw new ContentIOException("Failed to open channel. " + this.toString(), excp);
        }
    }


    @Override
    protected WritableByteChannel getDirectWritableChannel() throws ContentIOException
    {
        return Channels.newChannel(getOutstreamThroughFile());
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public File getTempFile() {
        return tempFile;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public long getSize()
    {
        // Size stays 0 until the listener sets it, so while writing the temp file length is
        // reported. Empty content reports 1 after upload.
        if ((size == 0) && (tempFile != null)) {
            return tempFile.length();
        } else {
            return size;
        }
    }
}
