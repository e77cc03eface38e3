/*
 * Presents two content stores as one by routing each call: reads and existence checks go to
 * whichever store accepts the content URL, with the mutable store winning when both do, while
 * writes, deletes and writability go to the mutable store alone. Capacity figures are the sums of
 * both stores. Both stores must be set, through the constructor or the setters, before any call.
 */
package eu.valnevan.alfresco.dualstore;

import org.alfresco.repo.content.ContentContext;
import org.alfresco.repo.content.ContentStore;
import org.alfresco.repo.content.UnsupportedContentUrlException;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentWriter;

public class DualContentStore implements ContentStore {

    /**
     * Routing codes returned by whoSupportsContentUrl and switched on by exists and getReader.
     */
    private static final int NONE = 0;
    private static final int MUTABLE = 1;
    private static final int IMMUTABLE = 2;
    private static final int BOTH = 3;

    /**
     * Target of every write and delete, and the first store checked when both stores accept a URL.
     */
    private ContentStore mutableStore;
    private ContentStore immutableStore;

    /**
     * Leaves both stores null, so both setters must run before any other method or it throws
     * NullPointerException.
     */
    public DualContentStore() {
    }

    public DualContentStore(ContentStore writableStore, ContentStore readOnlyStore) {
        this.mutableStore = writableStore;
        this.immutableStore = readOnlyStore;
    }

    public void setMutableStore(ContentStore mutableStore) {
        this.mutableStore = mutableStore;
    }

    public void setImmutableStore(ContentStore immutableStore) {
        this.immutableStore = immutableStore;
    }

    @Override
    public boolean isContentUrlSupported(String contentUrl) {
        return mutableStore.isContentUrlSupported(contentUrl) || immutableStore.isContentUrlSupported(contentUrl);
    }

    /**
     * Asks both stores every time; for example, mutable true and immutable false gives MUTABLE,
     * and both false gives NONE.
     */
    private int whoSupportsContentUrl(String contentUrl) {

        boolean mutable = mutableStore.isContentUrlSupported(contentUrl);
        boolean immutable = immutableStore.isContentUrlSupported(contentUrl);

        if(mutable) {
            if(immutable) {
                return BOTH;
            } else {
                return MUTABLE;
            }
        } else if ( immutable ){
            return IMMUTABLE;
        } else {
            return NONE;
        }
    }

    @Override
    public boolean isWriteSupported() {
        // Writability is the mutable store's alone, matching getWriter.
        return mutableStore.isWriteSupported();
    }

    @Override
    public long getSpaceTotal() {
        return (mutableStore.getSpaceTotal() + immutableStore.getSpaceTotal());
    }

    @Override
    public String getRootLocation() {
        return mutableStore.getRootLocation();
    }

    @Override
    public boolean exists(String contentUrl) {
        // With BOTH, the mutable store is checked first and the immutable store only if the
        // mutable one lacks the content.
        switch (whoSupportsContentUrl(contentUrl)) {
            case NONE:
                throw new UnsupportedContentUrlException(this, contentUrl);
            case MUTABLE:
                return mutableStore.exists(contentUrl);
            case IMMUTABLE:
                return immutableStore.exists(contentUrl);
            case BOTH:
                return (mutableStore.exists(contentUrl) || immutableStore.exists(contentUrl));
            // Not reached, since whoSupportsContentUrl returns only the four handled codes.
            default:
                return false;
        }
    }

    @Override
    public ContentReader getReader(String contentUrl) {

        switch (whoSupportsContentUrl(contentUrl)) {
            case NONE:
                throw new UnsupportedContentUrlException(this, contentUrl);
            case MUTABLE:
                return mutableStore.getReader(contentUrl);
            case IMMUTABLE:
                return immutableStore.getReader(contentUrl);
            case BOTH:
                // Falls back to the immutable store whenever the mutable one lacks the URL.
                if(mutableStore.exists(contentUrl)) {
                    return mutableStore.getReader(contentUrl);
                } else {
                    return immutableStore.getReader(contentUrl);
                }
            default:
                return mutableStore.getReader(contentUrl);
        }
    }

    @Override
    public ContentWriter getWriter(ContentContext context) {
        return mutableStore.getWriter(context);
    }

    @Override
    public boolean delete(String contentUrl) {
        // Only the mutable store is asked, so content held in the immutable store stays there and
        // the result reflects the mutable store alone.
        return mutableStore.delete(contentUrl);
    }

    @Override
    public long getSpaceFree() {
        // Free space is the sum of both stores, like getSpaceTotal.
        return (mutableStore.getSpaceFree() + immutableStore.getSpaceFree());
    }
}
