/*
 * Connects a content store to a Swarm object-storage cluster over HTTP. It reads objects whole or
 * by byte range, writes them, asks for their size or existence, and deletes them, all by content
 * URL. Its setters must be called first, then afterPropertiesSet builds the node list, telemetry,
 * the SCSP method factory, the HTTP client and the addressing strategy. Each object call maps the
 * content URL to a node-specific Swarm URL through that strategy and sends one request. On failure
 * it moves to the next best node until maximumClusterAccessAttempts runs out. Node names seen in
 * successful responses or Location headers are registered in the shared SwarmCluster.
 */
package eu.valnevan.alfred.objectstorage.swarm;

import eu.valnevan.alfred.objectstorage.swarm.http.HttpClientFactory;
import eu.valnevan.alfred.objectstorage.swarm.http.HttpUtil;
import eu.valnevan.alfred.objectstorage.swarm.model.SwarmCluster;
import eu.valnevan.alfred.objectstorage.swarm.scsp.ScspMethodFactory;
import eu.valnevan.alfred.objectstorage.swarm.storage.IObjectTypeStrategy;
import eu.valnevan.alfred.objectstorage.swarm.storage.ImmutableObjectStrategy;
import eu.valnevan.alfred.objectstorage.swarm.storage.NamedObjectStrategy;
import eu.valnevan.alfred.objectstorage.telemetry.TelemetryService;
import eu.valnevan.alfred.objectstorage.telemetry.TelemetryServiceFactory;
import eu.valnevan.alfred.objectstorage.util.StringUtil;
import eu.valnevan.alfresco.customstore.StoreAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;

import org.alfresco.service.cmr.repository.ContentIOException;
import org.alfresco.util.GUID;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * The helper fields below stay null until afterPropertiesSet has run. The object methods use them
 * without checks, so calling one of those methods earlier throws NullPointerException.
 */
public class SwarmStoreAdapter implements StoreAdapter, InitializingBean {

    private static final Logger LOG = LoggerFactory.getLogger(SwarmStoreAdapter.class);

    private String clusterName;
    private Collection<String> initialSwarmNodes;
    /**
     * Upper bound of every retry loop. With 3, a call tries the best node and then two successive
     * next-best nodes. With 0 or less the loops never run, and each method fails at once with the
     * could-not-retrieve message.
     */
    private int maximumClusterAccessAttempts;
    /**
     * Passed to both SCSP method factories. A negative value makes canDeleteObject return false
     * and makes afterPropertiesSet pass false to NamedObjectStrategy.
     */
    private int daysToKeepBeforeDelete;
    private String swarmDomain;
    private String swarmBucket;
    /**
     * Selects the value of protocolId: true gives "castor" and false gives "swarm". Those are the
     * two prefixes isUrlSupported accepts.
     */
    private boolean useLegacyProtocolId;
    /**
     * Text of the lifepoint header sent with writes. A blank value is replaced by the default in
     * getLifePointHeaderOrDefault.
     */
    private String lifePointHeader;

    /**
     * Handed unchanged to HttpClientFactory. It is an empty string, not null, when setCredentials
     * is never called.
     */
    private String credentials = "";
    private int maximumTotalConnections;
    private int maximumConnectionsPerHost;
    private int connectionTimeout;

    public static final String HTTP_METHOD_COPY = "COPY";
    public static final String HTTP_METHOD_POST = "POST";
    public static final String HTTP_METHOD_GET = "GET";
    public static final String HTTP_METHOD_HEAD = "HEAD";

    /**
     * Set in afterPropertiesSet and used twice: it is given to the addressing strategy and it
     * forms the scheme of URLs from createNewUrl.
     */
    private String protocolId;

    // Helper services and classes
    private SwarmCluster swarmCluster;
    /**
     * Builds the POST and COPY requests. Its getDaysToKeepBeforeDelete value also gates deletion,
     * and canDeleteObject uses its null state to detect that startup has not run yet.
     */
    private ScspMethodFactory scspMethodFactory;
    /**
     * Shared by every request. A client injected through setHttpClient before afterPropertiesSet
     * is kept, and no factory-built client is then created.
     */
    private CloseableHttpClient httpClient;

    /**
     * Header name used by getLifePointHeaderOrDefault for every lifepoint header this class
     * builds.
     */
    public static final String LIFEPOINT_HEADER_NAME = "lifepoint";

    // The objectTypeStorageStrategy is responsible to generate a swarm url for a content url or a content url for a
    // swarm url depending on the addressing strategy.
    private IObjectTypeStrategy objectTypeStorageStrategy;

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public void setInitialSwarmNodes(Collection<String> initialSwarmNodes) {
        this.initialSwarmNodes = initialSwarmNodes;
    }

    public void setMaximumClusterAccessAttempts(int maximumClusterAccessAttempts) {
        this.maximumClusterAccessAttempts = maximumClusterAccessAttempts;
    }

    public void setDaysToKeepBeforeDelete(int daysToKeepBeforeDelete) {
        this.daysToKeepBeforeDelete = daysToKeepBeforeDelete;
    }

    public void setSwarmDomain(String swarmDomain) {
        this.swarmDomain = swarmDomain;
    }

    public void setSwarmBucket(String swarmBucket) {
        this.swarmBucket = swarmBucket;
    }

    public void setUseLegacyProtocolId(boolean useLegacyProtocolId) {
        this.useLegacyProtocolId = useLegacyProtocolId;
    }

    public void setLifePointHeader(String lifePointHeader) {
        this.lifePointHeader = lifePointHeader;
    }

    public void setCredentials(String credentials) {
        this.credentials = credentials;
    }

    public void setMaximumTotalConnections(int maximumTotalConnections) {
        this.maximumTotalConnections = maximumTotalConnections;
    }

    public void setMaximumConnectionsPerHost(int maximumConnectionsPerHost) {
        this.maximumConnectionsPerHost = maximumConnectionsPerHost;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    @Override
    public void afterPropertiesSet() {

        // The third argument works out to 60 * 1000 * 60 = 3,600,000.
        this.swarmCluster = new SwarmCluster(clusterName, initialSwarmNodes, (60L * 1000 * 60));

        // Startup fails here, so the object methods never run against a cluster that has no nodes
        // at all.
        if (swarmCluster.isEmpty()) {
            throw new IllegalArgumentException(
                    "Swarm ContentStore was started without specifying any cluster node.");
        }

        // The cluster name is the only common tag given to the telemetry service, under the key
        // "cluster".
        Map<String, String> commonTags = Collections.singletonMap("cluster", swarmCluster.getName());
        TelemetryService telemetry = TelemetryServiceFactory.getInstance()
                .createTelemetryService(commonTags);

        // Start monitoring swarm cluster
        telemetry.monitor(swarmCluster);

        // Initialize scsp Method factory
        this.scspMethodFactory = new ScspMethodFactory(daysToKeepBeforeDelete,
                getLifePointHeaderOrDefault(lifePointHeader));

        // Initialise httpClient
        if (httpClient == null) {
            // The client factory gets its own ScspMethodFactory, built from the same retention and
            // lifepoint settings but separate from the instance kept in scspMethodFactory.
            HttpClientFactory httpClientFactory = new HttpClientFactory(maximumTotalConnections,
                    maximumConnectionsPerHost, connectionTimeout, credentials,
                    new ScspMethodFactory(daysToKeepBeforeDelete, getLifePointHeaderOrDefault(lifePointHeader)),
                    telemetry);

            this.httpClient = httpClientFactory.createHttpClient();
        }

        // Set protocolId
        this.protocolId = useLegacyProtocolId ? "castor" : "swarm";

        // Make the objectTypeStorageStrategy to use
        // The namedObjectStrategy is chosen if a swarm bucket has been specified
        // else the immutableObjectStrategy is chosen
        objectTypeStorageStrategy = StringUtil.isBlank(swarmBucket)
                ? new ImmutableObjectStrategy(swarmDomain, swarmCluster.getName(), protocolId)
                : new NamedObjectStrategy(swarmDomain, swarmCluster.getName(), swarmBucket,
                        scspMethodFactory.getDaysToKeepBeforeDelete() >= 0, protocolId);

        if (LOG.isInfoEnabled()) {
            LOG.info("Swarm store adapter created");
            LOG.info(toString());
            LOG.info("Known SWARM Nodes: " + swarmCluster);
        }
    }

    /**
     * A blank input is replaced with "[] reps=3, deletable=yes". Any other text is used as given,
     * and in both cases the header is named by LIFEPOINT_HEADER_NAME.
     */
    private static Header getLifePointHeaderOrDefault(String lifepoint) {
        if (StringUtil.isBlank(lifepoint)) {
            lifepoint = "[] reps=3, deletable=yes";
        }
        return new BasicHeader(LIFEPOINT_HEADER_NAME, lifepoint);
    }

    @Override
    public boolean isUrlSupported(String url) {
        // Both schemes are accepted whatever useLegacyProtocolId is, so URLs written under either
        // setting stay readable. A null url throws NullPointerException.
        return url.startsWith("castor://") || url.startsWith("swarm://");
    }

    /**
     * Returns an open stream on the object body. On success the response is not closed here; it is
     * handed over through toBeClosed, so the caller must close it after reading.
     */
    @Override
    public StoreAdapter.GetResult getObject(String url) throws ContentIOException {
        int accessAttempt = 0;
        String node = swarmCluster.getBestNode();
        while (accessAttempt < maximumClusterAccessAttempts) {
            // The URL is rebuilt on every pass because the node changes between attempts, while
            // the content URL stays the same.
            String swarmUrl = objectTypeStorageStrategy.contentUrl2SwarmUrl(url, node);
            HttpGet getMethod = new HttpGet(swarmUrl);
            CloseableHttpResponse response = null;
            // We rely on the following call which throws an exception if it fails for a retry
            try {
                response = httpClient.execute(getMethod);
                int statusCode = response.getStatusLine().getStatusCode();

                LOG.info("GET {} - {}", swarmUrl, statusCode);

                // A status other than 200 throws inside the try. The broad catch below turns that
                // into a logged failure, and the loop retries on another node, just as it does for
                // I/O errors.
                switch (statusCode) {
                    case HttpStatus.SC_OK:

                        // get information for (possible) re-read reference
                        checkForNewSwarmNode(nodeNameFromUri(getMethod.getURI()));

                        try {
                            GetResult result = new GetResult();
                            // The body is not read here. The caller reads the stream lazily from
                            // the still-open response.
                            result.inputStream = response.getEntity().getContent();
                            result.toBeClosed = response;

                            // the response may carry a Location header
                            Header locationHeader = response.getFirstHeader("Location");
                            if (locationHeader != null) {
                                // The Location value replaces swarmUrl. After this, swarmUrl is
                                // only used for node registration and the debug log below.
                                swarmUrl = response.getFirstHeader("Location").getValue();
                                checkForNewSwarmNodeByUrl(swarmUrl);
                            }

                            LOG.debug(
                                    "SWARM-GET successful after {} attempts for URL: {}",
                                    accessAttempt + 1,
                                    swarmUrl);
                            return result;
                        } catch (IOException e) {
                            LOG.error("SWARM-GET Exception1 {}", e.getMessage());
                            // The outer catch also catches this exception, so a failure to open
                            // the body leads to another attempt rather than ending the call.
                            throw new ContentIOException("Can not read response of " + url);
                        }

                    default:
                        LOG.info("SWARM-GET BAD Statuscode: {}", response.getStatusLine().getStatusCode());
                        throw new ContentIOException("Get: BAD Statuscode: " + response.getStatusLine().getStatusCode());

                }
            } catch (Exception e) {
                LOG.error("SWARM-GET: Error read doc from [{}]: [{}] ",
                        swarmUrl, e.getMessage(), e);
            }

            accessAttempt++;
            LOG.warn("Node [{}] failed with url [{}] trying another node...", node, swarmUrl);
            node = swarmCluster.getNextBestNode(node);
            LOG.warn("Trying new node [{}].", node);
            // Closes the failed attempt's response before the next pass. The success path has
            // already returned with its response still open.
            HttpUtil.close(response);
        }
        // Reached only after every attempt failed, whether by exception or by status code.
        throw loggedContentIoException("SWARM-GET: " + getCouldNotRetrieveUrlErrorMessage(url));
    }

    /**
     * Buffers the whole requested range in memory. Only 206 Partial Content counts as success, so
     * a server that answers 200 with the full body is reported as an error.
     */
    @Override
    public byte[] getPartialObject(String url, long start, long end) throws ContentIOException {

        byte[] content;
        // No retry here: the best node is asked once. With start 0 and end 99 the Range value is
        // "bytes=0-99".
        HttpGet getMethod = new HttpGet(objectTypeStorageStrategy.contentUrl2SwarmUrl(url, swarmCluster.getBestNode()));
        getMethod.addHeader("Range", "bytes=" + start + "-" + end);
        CloseableHttpResponse resp = null;
        try {
            resp = this.httpClient.execute(getMethod);
            switch (resp.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_PARTIAL_CONTENT:
                    // IOUtils.toByteArray reads the entity stream to its end before the finally
                    // block closes the response.
                    content = IOUtils.toByteArray(resp.getEntity().getContent());
                    break;
                default:
                    LOG.error("Get Range not expected status: {}", resp.getStatusLine().getStatusCode());
                    throw new ContentIOException(
                            "Get Range not expected status: " + resp.getStatusLine().getStatusCode());
            }
        } catch (ClientProtocolException e) {
            LOG.error("Get Range error", e);
            throw new ContentIOException("Get Range error", e);
        } catch (IOException e) {
            LOG.error("Get Range error", e);
            throw new ContentIOException("Get Range error", e);
        } finally {
            // Failures while closing are ignored, so they cannot replace the result or an
            // exception already being thrown.
            try {
                if (resp != null) {
                    resp.close();
                }
            } catch (IOException e) {
            }
        }
        return content;
    }

    /**
     * Writes one object and returns the content URL that the strategy derives from the Location
     * header of a 201 Created response. The requested contentUrl is not returned directly.
     */
    @Override
    public String storeObject(String contentUrl, Supplier<InputStream> inputStreamSupplier, long size, String mimeType)
            throws ContentIOException {

        LOG.debug("Starting post with url: [{}] size: [{}] mimeType: [{}]", contentUrl, size, mimeType);

        int accessAttempt = 0;
        String node = swarmCluster.getBestNode();
        Exception lastException = null;

        while (accessAttempt < maximumClusterAccessAttempts) {
            // createObjectUrl, not contentUrl2SwarmUrl, builds the write target on the current
            // node.
            String swarmUrl = objectTypeStorageStrategy.createObjectUrl(contentUrl, node);
            LOG.debug("POST swarmUrl [{}]", swarmUrl);

            // a fresh stream is needed for every attempt
            InputStream inputStream = inputStreamSupplier.get();

            // Size and mime type are attached to each attempt's request by the factory. The
            // lifepoint header and retention setting come from the factory's constructor
            // arguments.
            HttpPost postMethod = this.scspMethodFactory.getPostMethod(swarmUrl, inputStream, mimeType, size);

            // We rely on the following call which throws an exception if it fails for a retry
            CloseableHttpResponse response = null;
            try {
                response = this.httpClient.execute(postMethod);

                int statusCode = response.getStatusLine().getStatusCode();
                switch (statusCode) {
                    // Only a 201 that carries a Location header counts as stored. Every other
                    // outcome leads to another attempt.
                    case HttpStatus.SC_CREATED:

                        Header locationHeader = response.getFirstHeader("Location");

                        // response may be without location header
                        if (locationHeader == null) {
                            LOG.warn("SWARM-POST: Missing 'Location' in response header");
                            // Thrown inside the try, so the broad catch records it as
                            // lastException and the loop tries another node.
                            throw new ContentIOException("SWARM-POST: Missing 'Location' in response header");
                        }

                        LOG.info("POST {} - {} - {}", swarmUrl, statusCode, locationHeader.getValue());

                        // Now check if we get a node name in that URL
                        // the url may differ from the current node from now
                        swarmUrl = locationHeader.getValue();
                        // The Location may name a different node than the one asked. That node is
                        // registered before the URL is converted.
                        checkForNewSwarmNodeByUrl(swarmUrl);
                        LOG.debug(
                                "SWARM-POST: success after {} attempts for URL: {}",
                                accessAttempt + 1,
                                swarmUrl);

                        return objectTypeStorageStrategy.swarmUrl2ContentUrl(swarmUrl);

                    // Redirects are not followed. They get an extra error log and then leave the
                    // switch like any other failing status.
                    case HttpStatus.SC_MOVED_PERMANENTLY:
                    case HttpStatus.SC_MOVED_TEMPORARILY:
                        LOG.error("SWARM-POST: BAD Status code: {} Content: {} for url: {}",
                                statusCode, EntityUtils.toString(response.getEntity()), contentUrl);
                        break;
                    default:
                        break;
                }

                // Reached for every status other than 201. The attempt counts as failed and the
                // loop continues.
                LOG.error("SWARM-POST: BAD Status code: {} Content: {} for url: {}",
                        statusCode, EntityUtils.toString(response.getEntity()), contentUrl);
            } catch (Exception e) {
                LOG.error("SWARM-POST: Error posting doc to [{}]: [{}] ", swarmUrl, e.getMessage(), e);
                // Only the most recent exception is kept. If later attempts failed only by status
                // code, the final cause comes from an earlier attempt, or is null if no attempt
                // threw.
                lastException = e;
            } finally {
                // Also runs on the success return, after the Location value has already been read
                // from the response.
                HttpUtil.close(response);
            }

            accessAttempt++;
            LOG.warn("Node [{}] failed with url [{}] trying another node...", node, swarmUrl);
            node = swarmCluster.getNextBestNode(node);
            LOG.warn("Trying new node [{}].", node);
        }
        // The final exception carries lastException as its cause, so the last transport or
        // protocol error is kept for the log.
        throw loggedContentIoException("SWARM-POST: " + getCouldNotRetrieveUrlErrorMessage(contentUrl), lastException);
    }

    /**
     * Deletion is allowed only when all three hold: startup has run, retention is non-negative,
     * and the strategy accepts this content URL.
     */
    private boolean canDeleteObject(String contentUrl) {
        if (scspMethodFactory == null) {
            // Before afterPropertiesSet has run
            return false;
        }
        if (scspMethodFactory.getDaysToKeepBeforeDelete() < 0) {
            // deletion is disabled for a negative retention
            return false;
        }

        return objectTypeStorageStrategy.canDeleteObject(contentUrl);
    }

    /**
     * Deletes by sending the COPY request built by scspMethodFactory. It returns true for 200 or
     * 201 and false for 404, and throws UnsupportedOperationException when canDeleteObject
     * refuses.
     */
    @Override
    public boolean deleteObject(String url) throws ContentIOException {
        LOG.debug("Entering Delete {}", url);

        if (!canDeleteObject(url)) {
            // Thrown before any request is made, so no node is contacted for a URL that may not be
            // deleted.
            throw new UnsupportedOperationException();
        }

        int accessAttempt = 0;
        String node = swarmCluster.getBestNode();

        while (accessAttempt < maximumClusterAccessAttempts) {

            String swarmUrl = objectTypeStorageStrategy.contentUrl2SwarmUrl(url, node);

            HttpUriRequest copyMethod = this.scspMethodFactory.getCopyMethodRequest(swarmUrl);

            // We rely on the following call which throws an exception if it fails for a retry
            CloseableHttpResponse response = null;
            try {
                response = this.httpClient.execute(copyMethod);
                int statusCode = response.getStatusLine().getStatusCode();
                switch (statusCode) {
                    case HttpStatus.SC_OK:
                    case HttpStatus.SC_CREATED:
                        // Registers the node that handled the request, as the read path does.
                        checkForNewSwarmNode(nodeNameFromUri(copyMethod.getURI()));

                        LOG.debug(
                                "SWARM-DELETE: success after {} attempts for URL: {}",
                                accessAttempt + 1,
                                swarmUrl);
                        return true;
                    // A 404 returns false at once, without asking other nodes.
                    case HttpStatus.SC_NOT_FOUND:
                        checkForNewSwarmNode(nodeNameFromUri(copyMethod.getURI()));

                        LOG.debug(
                                "SWARM-DELETE: NOT_FOUND after {} attempts for URL: {}",
                                accessAttempt + 1,
                                swarmUrl);
                        return false;
                    // 400 and every other unexpected status are logged and lead to another attempt
                    // on the next node.
                    case HttpStatus.SC_BAD_REQUEST:
                    default:
                        LOG.error("SWARM-DELETE: received status code: {} for url: {}", statusCode, url);
                        break;
                }
            } catch (IOException e) {
                // Unlike the read methods, an I/O failure ends the delete immediately, without
                // trying another node.
                throw loggedContentIoException("SWARM-DELETE: " + e.getMessage(), e);
            } finally {
                HttpUtil.close(response);
            }

            accessAttempt++;
            LOG.warn("Node [{}] failed with url [{}] trying another node...", node, swarmUrl);
            node = swarmCluster.getNextBestNode(node);
            LOG.warn("Trying new node [{}].", node);
            HttpUtil.close(response);
        }

        throw loggedContentIoException("SWARM-DELETE: " + getCouldNotRetrieveUrlErrorMessage(url));
    }

    /**
     * Reports the object size as the Content-Length value of a HEAD response from the first node
     * that answers 200.
     */
    @Override
    public long getObjectSize(String url) throws ContentIOException {

        int accessAttempt = 0;
        String node = swarmCluster.getBestNode();

        while (accessAttempt < maximumClusterAccessAttempts) {
            String swarmUrl = objectTypeStorageStrategy.contentUrl2SwarmUrl(url, node);

            HttpHead headMethod = new HttpHead(swarmUrl);

            // We rely on the following call which throws an exception if it fails for a retry
            CloseableHttpResponse response = null;
            try {
                response = httpClient.execute(headMethod);
                int statusCode = response.getStatusLine().getStatusCode();

                if (LOG.isInfoEnabled() && statusCode != HttpStatus.SC_OK) {
                    LOG.info("Head (getObjectSize): Statuscode: {}", statusCode);
                }
                // Only a 200 carries the object's length; any other status is tried on another node.
                if (statusCode != HttpStatus.SC_OK) {
                    throw new IOException("Head (getObjectSize): BAD Statuscode: " + statusCode);
                }

                Header contentLengthHeader = response.getFirstHeader("Content-Length");
                // A missing or empty Content-Length raises IOException. The catch below turns that
                // into a retry on another node.
                if (contentLengthHeader == null) {
                    throw new IOException("Response doesn't contains no Content-Length header.");
                }
                String contentLength = contentLengthHeader.getValue();
                if (contentLength == null || contentLength.equals("")) {
                    throw new IOException("Content-Length header not valid in response.");
                }
                LOG.debug("SWARM-HEAD (size): success after {} attempts for URL: {}", accessAttempt + 1, swarmUrl);
                // For example, "1024" gives 1024. A non-numeric value throws
                // NumberFormatException, which the IOException handler does not catch, so it
                // leaves the method after the finally block closes the response.
                return Long.parseLong(contentLength, 10);

            } catch (IOException e) {
                LOG.error("SWARM-HEAD (size): Error write doc to [{}]: [{}] ",
                        swarmUrl, e.getMessage(), e);
            } finally {
                HttpUtil.close(response);
            }

            accessAttempt++;
            LOG.warn("Node [{}] failed with url [{}] trying another node...", node, swarmUrl);
            node = swarmCluster.getNextBestNode(node);
            LOG.warn("Trying new node [{}].", node);
            HttpUtil.close(response);
        }
        throw loggedContentIoException("SWARM-HEAD (size): " + getCouldNotRetrieveUrlErrorMessage(url));
    }

    /**
     * One answered HEAD decides the result: 200 gives true, and every other status, 404 included,
     * gives false. Only I/O errors move the check to another node.
     */
    @Override
    public boolean isObjectAvailable(String url)
            throws ContentIOException {
        int accessAttempt = 0;
        String node = swarmCluster.getBestNode();

        while (accessAttempt < maximumClusterAccessAttempts) {
            String swarmUrl = objectTypeStorageStrategy.contentUrl2SwarmUrl(url, node);

            HttpHead headMethod = new HttpHead(swarmUrl);

            // We rely on the following call which throws an exception if it fails for a retry
            CloseableHttpResponse response = null;
            try {
                response = this.httpClient.execute(headMethod);
                int statusCode = response.getStatusLine().getStatusCode();
                LOG.info("HEAD {} - {}", swarmUrl, statusCode);
                LOG.debug("SWARM-HEAD (exists): success after {} attests for URL: {}", accessAttempt + 1, swarmUrl);

                // The status alone decides the result, and the response is closed in finally
                // before the value reaches the caller.
                return (statusCode == HttpStatus.SC_OK);
            } catch (IOException e) {
                LOG.error("SWARM-HEAD (exists): Error write doc to [{}]: [{}] ",
                        swarmUrl, e.getMessage(), e);
            } finally {
                HttpUtil.close(response);
            }

            accessAttempt++;
            LOG.warn("Node [{}] failed with url [{}] trying another node...", node, swarmUrl);
            node = swarmCluster.getNextBestNode(node);
            LOG.warn("Trying new node [{}].", node);
            HttpUtil.close(response);
        }

        throw loggedContentIoException("SWARM-HEAD (exists): " + getCouldNotRetrieveUrlErrorMessage(url));
    }

    /**
     * register returns false for a node it already knows, so only newly added names reach the
     * debug log below.
     */
    private void checkForNewSwarmNode(String swarmNode) {
        LOG.debug("checkForNewSwarmNode {}", swarmNode);

        if (!swarmCluster.register(swarmNode)) {
            // node already known
            return;
        }

        // node wasn't known
        LOG.debug("Added node {} to list of known swarm nodes.", swarmNode);
    }

    private String nodeNameFromUri(URI uri) {
        String hostName = uri.getHost();
        int port = uri.getPort();
        return hostName + ((port > 0 && port != 80) ? ":" + Integer.toString(port) : "");
    }

    /**
     * An unparsable URL is only logged, so a bad Location value never fails the request that
     * returned it.
     */
    private void checkForNewSwarmNodeByUrl(String url) {
        try {
            URI uri = new URI(url);
            checkForNewSwarmNode(nodeNameFromUri(uri));
        } catch (URISyntaxException use) {
            LOG.warn("Can not parse url {}", url);
        }
    }

    /**
     * Returns whether swarmCluster unregistered the name, and logs only actual removals.
     */
    private boolean removeSwarmNode(String swarmNode) {
        boolean removed = swarmCluster.unregister(swarmNode);
        if (removed && LOG.isDebugEnabled()) {
            LOG.debug("Removed node {} from list of known swarm nodes.", swarmNode);
        }
        return removed;
    }

    /**
     * Passes only the host to removeSwarmNode, without the port that nodeNameFromUri appends.
     */
    private boolean removeSwarmNodeByUrl(String url) {
        try {
            URI uri = new URI(url);
            return removeSwarmNode(uri.getHost());
        } catch (URISyntaxException use) {
            LOG.warn("Can not parse url {}", url);
            return false;
        }
    }

    @Override
    public String createNewUrl() {
        return protocolId + "://" + swarmCluster.getName() + "/" +
                GUID.generate() +
                ".bin";

    }

    private String getCouldNotRetrieveUrlErrorMessage(String url) {
        return "Could not retrieve URL '" + url + "' after " + maximumClusterAccessAttempts + " attempts.";
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw
     * loggedContentIoException(...) and the error is logged at the point where it is built.
     */
    private ContentIOException loggedContentIoException(String message) {
        LOG.error(message); // always log content io exceptions
        return new ContentIOException(message);
    }

    private ContentIOException loggedContentIoException(String message, Throwable cause) {
        LOG.error(message, cause); // always log content io exceptions
        return new ContentIOException(message, cause);
    }

    /**
     * Returns the same SwarmCluster instance the adapter uses, so nodes registered or unregistered
     * through it change which nodes later calls choose.
     */
    public SwarmCluster getSwarmCluster() { return swarmCluster; }

    public int getMaximumClusterAccessAttempts() {

        return maximumClusterAccessAttempts;
    }

    public CloseableHttpClient getHttpClient() { return httpClient; }

    public String getSwarmDomain() { return swarmDomain; }

    public String getSwarmBucket() { return swarmBucket; }

    public String getProtocolId() {

        return protocolId;
    }

    /**
     * Replaces the shared client. When called before afterPropertiesSet, the null check there
     * keeps this client and skips HttpClientFactory.
     */
    public void setHttpClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }
}
