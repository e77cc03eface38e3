/*
 * Reads content held by a store adapter, either as one stream or through positional range reads.
 * getDirectReadableChannel wraps the adapter's stream in a channel and queues the adapter's
 * closeable in a list. The listener registered in the constructor closes every queued item and
 * empties the list when the content stream closes, so each handle stays open until that event.
 * getFileChannel returns a channel whose positional read asks the adapter for a byte range on each
 * call. exists, getSize and getLastModified each first ask the adapter whether the object is
 * available.
 */
package eu.valnevan.alfresco.customstore;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.alfresco.repo.content.AbstractContentReader;
import org.alfresco.service.cmr.repository.ContentIOException;
import org.alfresco.service.cmr.repository.ContentStreamListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CASContentReader extends AbstractContentReader {

    private static final Logger LOG = LoggerFactory.getLogger(CASContentReader.class);

    private String url;
    private StoreAdapter storeAdapter;
    /**
     * Shared between getDirectReadableChannel, which adds to it, and the close listener, which
     * drains it; both synchronize on this list object, so the field must not be reassigned.
     */
    private List<Closeable> httpMethodsToBeReleased = new LinkedList<>();

    public CASContentReader(String url, StoreAdapter storeAdapter)
    {
        super(url);
        this.storeAdapter = storeAdapter;
        this.url = url;

        // Each queued closeable is closed in order, and a failing close is logged without stopping
        // the loop. The list is then cleared, so a later close event does not close the same
        // handles again.
        this.addListener(new ContentStreamListener() {
            @Override
            public void contentStreamClosed() throws ContentIOException {
                synchronized (httpMethodsToBeReleased) {
                    for (Closeable toClose : httpMethodsToBeReleased) {
                        try {
                            LOG.debug("CustomContentReader: releasing HttpConnection in ContentStreamListener.");
                            toClose.close();
                        } catch (IOException e) {
                            LOG.error("Cannot close connection!", e);
                        }
                    }
                    httpMethodsToBeReleased.clear();
                }
            }
        });
    }

    @Override
    protected CASContentReader createReader() throws ContentIOException
    {
        LOG.debug("Creating a new content reader [url={}]", url);
        // A fresh reader on the same URL and adapter, with its own empty release list and
        // listener.
        return new CASContentReader(url,storeAdapter);
    }

    @Override
    protected ReadableByteChannel getDirectReadableChannel() throws ContentIOException
    {
        LOG.debug("Obtaining input stream and creating readable byte channel [url={}]", url);

        // Each call fetches the object anew: the stream feeds the returned channel, and toBeClosed
        // is held until the close listener runs.
        StoreAdapter.GetResult result = storeAdapter.getObject(url);
        ReadableByteChannel channel = Channels.newChannel(result.inputStream);
        synchronized(httpMethodsToBeReleased) {
            httpMethodsToBeReleased.add(result.toBeClosed);
        }

        LOG.debug("Successfully created new readable byte channel [url={}]", url);

        return channel;
    }

    /**
     * Each call builds a new lazy channel on this reader's URL; no request reaches the adapter
     * until a positional read.
     */
    @Override
    public FileChannel getFileChannel() throws ContentIOException {
        LOG.debug("Obtaining FileChannel and creating randomly readable byte channel [url={}]", url);

        //return a lazy FileChannel. No actual reading is done
        return new PseudoFileChannel(url);
    }

    @Override
    public boolean exists()
    {
        // Availability errors are rethrown as a new ContentIOException carrying the URL and the
        // original message.
        try {
            return storeAdapter.isObjectAvailable(url);
        } catch (ContentIOException e) {
            throw new ContentIOException("Failed to check if file row exists [url="+this.url+"], "+e.getMessage());
        }
    }

    @Override
    public long getLastModified()
    {
        // Absent content gives 0; present content gives the clock time of this call, not a stored
        // timestamp.
        if (!exists())
        {
            return 0L;
        } else
        {
            return new Date().getTime();
        }

    }

    @Override
    public long getSize()
    {
        // A missing object yields size 0 without calling getObjectSize, so an existing object
        // costs two adapter requests per call.
        if (!exists())
        {
            return 0L;
        }

        LOG.debug("Obtaining file size [url={}]", url);

        try {
            return storeAdapter.getObjectSize(url);
        } catch (ContentIOException e) {
            throw new ContentIOException("Failed to read file size [url=" + url + "], ", e);
        }
    }

    /**
     * Lazy channel: only the positional read reaches the adapter. size() is always 0, closing holds
     * nothing to release, and every other operation throws UnsupportedOperationException.
     */
    private class PseudoFileChannel extends FileChannel
    {
        /**
         * Set from the constructor argument and used for every range request; it shadows the
         * reader's own url field.
         */
        private final String url;

        public PseudoFileChannel(String url)
        {
            super();
            this.url = url;
        }

        @Override
        protected void implCloseChannel() throws IOException
        {
            // each read is a request of its own, so no resource is held open
        }

        @Override
        public void force(boolean arg0) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public FileLock lock(long arg0, long arg1, boolean arg2) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public MappedByteBuffer map(MapMode arg0, long arg1, long arg2) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public long position() throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public FileChannel position(long arg0) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public int read(ByteBuffer arg0) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public int read(ByteBuffer dest, long start) throws IOException {
            // The range is inclusive at both ends and sized by the buffer's limit: start 100 with
            // limit 50 gives end 149, a request for 50 bytes.
            long end = start + dest.limit() - 1;
            byte[] partialContent = storeAdapter.getPartialObject(this.url, start, end);
            // copy the fetched bytes into the caller's buffer, never past its free space
            int count = Math.min(partialContent.length, dest.remaining());
            dest.put(partialContent, 0, count);

            // An empty array from the adapter means the end of the content: -1.
            return partialContent.length == 0 ? -1 : count;
        }

        @Override
        public long read(ByteBuffer[] arg0, int arg1, int arg2) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public long size() throws IOException {
            return 0;
        }

        @Override
        public long transferFrom(ReadableByteChannel arg0, long arg1, long arg2) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public long transferTo(long arg0, long arg1, WritableByteChannel arg2) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public FileChannel truncate(long arg0) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public FileLock tryLock(long arg0, long arg1, boolean arg2) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public int write(ByteBuffer arg0) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public int write(ByteBuffer arg0, long arg1) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public long write(ByteBuffer[] arg0, int arg1, int arg2) throws IOException {
            throw new UnsupportedOperationException();
        }

    }
}
