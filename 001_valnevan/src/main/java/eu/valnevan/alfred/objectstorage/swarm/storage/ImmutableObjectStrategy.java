package eu.valnevan.alfred.objectstorage.swarm.storage;

import eu.valnevan.alfred.objectstorage.swarm.util.ContentUrlParser;
import eu.valnevan.alfred.objectstorage.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;

import org.alfresco.service.cmr.repository.ContentIOException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object naming strategy /(uuid)?domain=(domain)
 *
 * IObjectTypeStrategy implementation for the default Swarm object creation mode
 */
public class ImmutableObjectStrategy implements IObjectTypeStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(ImmutableObjectStrategy.class);

    private final String protocolId;

    private String swarmDomain;
    /**
     * Null when blank; content URLs are then built without a cluster segment.
     */
    private String clusterName;

    public ImmutableObjectStrategy(String swarmDomain, String clusterName, String protocolId) {
        this.swarmDomain = StringUtil.trimToNull(swarmDomain);
        this.clusterName = StringUtil.trimToNull(clusterName);
        this.protocolId = StringUtil.trim(protocolId);
    }


    @Override
    public String createObjectUrl(String contentUrl, String swarmNode) throws ContentIOException {
        // The given content URL is ignored; passing null leaves the path empty, so the URL names
        // no object.
        return contentUrl2SwarmUrl(null, swarmNode);
    }

    /**
     * @param contentUrl when not empty, its uuid is appended to the path.
     */
    @Override
    public String contentUrl2SwarmUrl(String contentUrl, String swarmNode)
            throws ContentIOException {
        if (StringUtil.isBlank(swarmNode)) {
            throw new IllegalArgumentException("swarmNode cannot be blank");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("http://").append(swarmNode).append("/");

        if(contentUrl != null && !contentUrl.isEmpty()) {
            sb.append(ContentUrlParser.extractUuid(contentUrl));
        }

        if (swarmDomain != null && !swarmDomain.isEmpty()) {
            sb.append("?domain=").append(swarmDomain);
        }
        return sb.toString();
    }

    @Override
    public String swarmUrl2ContentUrl(String swarmUrl) {
        StringBuilder sb = new StringBuilder();
        // The prefix is built before parsing; if parsing fails, the whole result is null.
        sb.append(protocolId).append("://");
        if (clusterName != null) {
            sb.append(clusterName).append("/");
        }

        try {
            URI uri = new URI(swarmUrl);
            String path = uri.getRawPath();
            if (path.length() <= 1) {
                throw new IllegalArgumentException("Missing path");
            }
            final String objectName = path.substring(1);
            if(objectName.isEmpty()) {
                throw new IllegalArgumentException("Missing object name");
            }
            sb.append(objectName);
            return sb.toString();
        } catch (URISyntaxException e) {
            LOG.error("Can not parse URL received from swarm {}", swarmUrl, e);
            return null;
        }
    }

    @Override
    public boolean canDeleteObject(String contentUrl) {
        return false;
    }
}
