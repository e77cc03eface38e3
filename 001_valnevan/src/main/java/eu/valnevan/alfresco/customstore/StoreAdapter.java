/*
 * Operations a content store backend supplies: URL checks and creation, whole and ranged reads,
 * writes, deletes, and size and existence queries.
 */
package eu.valnevan.alfresco.customstore;

import java.io.Closeable;
import java.io.InputStream;
import java.util.function.Supplier;

import org.alfresco.service.cmr.repository.ContentIOException;

public interface StoreAdapter {

    public boolean isUrlSupported(String uri);
    public String createNewUrl();
    public GetResult getObject(String url) throws ContentIOException;
    /**
     * The reader passes an inclusive end offset and treats an empty array as end of content.
     */
    public byte[] getPartialObject(String url, long start, long end) throws ContentIOException;
    public String storeObject(String url, Supplier<InputStream> inputStream, long length, String mimetype) throws ContentIOException;
    public boolean deleteObject(String url) throws ContentIOException;
    public long getObjectSize(String url) throws ContentIOException;
    public boolean isObjectAvailable(String url) throws ContentIOException;

    /**
     * Pairs the stream to read with the handle the reader closes when its content stream closes.
     */
    public class GetResult {
        public InputStream inputStream;
        public Closeable toBeClosed;
    }
}
