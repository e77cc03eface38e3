package eu.valnevan.alfred.objectstorage.swarm.storage;

import eu.valnevan.alfred.objectstorage.swarm.util.ContentUrlParser;

import java.net.URI;
import java.net.URISyntaxException;

import org.alfresco.service.cmr.repository.ContentIOException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object naming strategy: /(bucket)/(objectName)?domain=(domain)
 */
public class NamedObjectStrategy implements IObjectTypeStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(NamedObjectStrategy.class);
    private final String protocolId;
    private String swarmDomain;
    private boolean canDelete;
    private String clusterName;
    private String bucket;

    public NamedObjectStrategy(String domain, String clusterName, String bucketName, boolean canDelete,
            String protocolId) {
        // A null or empty bucket fails here. The bucket is stored untrimmed, while domain and
        // cluster name become null when blank.
        if (StringUtils.isEmpty(bucketName)) {
            throw new IllegalArgumentException("Argument 'bucketName' can not be empty");
        }
        this.swarmDomain = StringUtils.trimToNull(domain);
        this.clusterName = StringUtils.trimToNull(clusterName);
        this.bucket = bucketName;
        this.canDelete = canDelete;
        this.protocolId = protocolId;
    }

    @Override
    public String createObjectUrl(String contentUrl, String swarmNode) throws ContentIOException {
        // New and existing objects get the same URL, because the name always comes from the
        // content URL.
        return contentUrl2SwarmUrl(contentUrl, swarmNode);
    }

    @Override
    public String contentUrl2SwarmUrl(String contentUrl, String swarmNode)
            throws ContentIOException {
        final StringBuilder sb = new StringBuilder();
        sb.append("http://").append(swarmNode).append("/");

        if(bucket != null && !bucket.isEmpty()) {
            sb.append(bucket).append("/");
        }
        sb.append(ContentUrlParser.extractObjectName(contentUrl));

        if (swarmDomain != null && !swarmDomain.isEmpty()) {
            sb.append("?domain=").append(swarmDomain);
        }
        return sb.toString();
    }

    @Override
    public String swarmUrl2ContentUrl(String swarmUrl) {
        try {
            URI uri = new URI(swarmUrl);
            String path = uri.getRawPath();
            if (path.length() <= 1) {
                throw new IllegalArgumentException("Missing path");
            }
            // The search starts at index 1 to skip the leading slash. The first segment is the
            // bucket and everything after it, including further slashes, is the object name.
            // "/b/doc1" gives bucket "b" and name "doc1"; "/b" has no second slash; "//doc1"
            // yields an empty bucket.
            int indexOfSlash = path.indexOf('/', 1);
            if (indexOfSlash == -1) {
                throw new IllegalArgumentException("Missing bucket");
            }
            // The parsed bucket is only checked for being non-empty; it does not appear in the
            // result.
            String bucket = path.substring(1, indexOfSlash);
            if(bucket.isEmpty()) {
                throw new IllegalArgumentException("Missing bucket");
            }
            String objectName = path.substring(indexOfSlash+1);
            if(objectName.isEmpty()) {
                throw new IllegalArgumentException("Missing object name");
            }

            if(clusterName == null) {
                return protocolId + "://" + objectName;
            }
            else{
                return protocolId + "://" + clusterName + "/" + objectName;
            }
        } catch (URISyntaxException e) {
            LOG.error("Can not parse URL received from swarm {}", swarmUrl, e);
            return null;
        }
    }

    @Override
    public boolean canDeleteObject(String contentUrl) {
        // The same answer is given for every content URL.
        return canDelete;
    }

}
