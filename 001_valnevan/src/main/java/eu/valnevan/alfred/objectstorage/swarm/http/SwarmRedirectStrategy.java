/*
 * Decides which Swarm responses the HTTP client follows and builds the follow-up request. A
 * redirect is taken only for GET, POST, HEAD and COPY, and only when the response carries a
 * Location whose host differs from the request's Host header. The new request keeps the original
 * method: COPY and POST are built through the SCSP method factory, and POST resends the original
 * entity's content. The original response is handed to HttpUtil.close once the new request has
 * been created.
 */
package eu.valnevan.alfred.objectstorage.swarm.http;

import eu.valnevan.alfred.objectstorage.swarm.scsp.ScspMethodFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwarmRedirectStrategy implements RedirectStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(SwarmRedirectStrategy.class);

    private final ScspMethodFactory scspMethodFactory;

    public SwarmRedirectStrategy(ScspMethodFactory scspMethodFactory) {
        this.scspMethodFactory = scspMethodFactory;
    }

    /*
     * Follows 301 and 302 responses (and 100 responses carrying a location) for GET, POST, HEAD and COPY requests.
     */
    @Override
    public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context)
            throws ProtocolException {
        LOG.debug("Checking for redirect...");
        boolean result = false;

        // Without a Location header, no status is followed.
        Header locationHeader = response.getFirstHeader("Location");
        if (locationHeader != null) {
            String location = locationHeader.getValue();
            String method = request.getRequestLine().getMethod();
            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY
                    || (statusCode == HttpStatus.SC_CONTINUE && location != null)) {
                // requestHost holds the request's Host header, or "-" without one. locationHost then
                // takes the Location's host, and stays equal to requestHost if Location is not a valid
                // URI.
                String requestHost = "-";
                Header hostHeader = request.getFirstHeader("Host");
                if (hostHeader != null) {
                    requestHost = request.getFirstHeader("Host").getValue();
                }
                String locationHost = requestHost;
                try {
                    URI uri = new URI(location);
                    // getHost returns null for a relative Location such as "/bucket/obj", and
                    // requestHost never equals null, so such a Location is followed. A Host header
                    // with a port, such as "node1:8080", also differs from a Location host of
                    // "node1", so it counts as a different host.
                    locationHost = uri.getHost();
                } catch (URISyntaxException ex) {
                }

                // A Location that points back at the requested host is not followed, which leaves
                // that response for the caller.
                result = ("GET".equals(method) || "POST".equals(method) || "HEAD".equals(method)
                        || "COPY".equals(method)) && !requestHost.equals(locationHost);
            }
        }
        LOG.debug("Redirect result: [{}]", result);
        return result;
    }

    @Override
    public HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context)
            throws ProtocolException {
        // The client calls this only after isRedirected returned true, so the Location header is
        // present.
        String location = response.getFirstHeader("Location").getValue();
        LOG.debug("Redirect of method [{}] to [{}]", request.getRequestLine().getMethod(), location);

        HttpUriRequest req = null;
        switch (request.getRequestLine().getMethod()) {
            case "HEAD":
                req = new HttpHead(location);
                // The cast assumes the client passes a CloseableHttpResponse, and every branch
                // makes the same assumption.
                HttpUtil.close((CloseableHttpResponse) response);
                break;
            case "GET":
                req = new HttpGet(location);
                HttpUtil.close((CloseableHttpResponse) response);
                break;
            case "COPY":
                req = scspMethodFactory.getCopyMethodRequest(location);
                HttpUtil.close((CloseableHttpResponse) response);
                break;
            case "POST":
                HttpEntity entity = null;
                // The entity is taken from the request itself if it can carry one, then from the
                // original HttpPost behind a client wrapper, and otherwise by casting the request
                // to HttpPost.
                if (request instanceof HttpEntityEnclosingRequest) {
                    entity = ((HttpEntityEnclosingRequest) request).getEntity();
                } else if (request instanceof HttpRequestWrapper) {// wrapped by http-client
                    entity = ((HttpPost) ((HttpRequestWrapper) request).getOriginal()).getEntity();
                } else {
                    entity = ((HttpPost) request).getEntity();
                }
                try {
                    if (LOG.isDebugEnabled()) {
                        if (entity == null) {
                            LOG.debug("entity should not be null !!!");
                        } else if (entity.getContentType() == null) {
                            LOG.debug("entity.getContentType() should not be null !!!");
                        }
                    }
                    // A POST without an entity cannot be rebuilt, so it is reported as a protocol
                    // error.
                    if (entity == null) {
                        throw new ProtocolException("Error during creation of the new POST method for a redirect: no entity");
                    }
                    String contentType = null;
                    if (entity.getContentType() != null) {
                        contentType = entity.getContentType().getValue();
                    }
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("POST redirected to [{}] with contentType [{}] and contentLength [{}] ", location,
                                contentType, entity.getContentLength());
                    }
                    // The new POST reads from the original entity's content stream, with a null
                    // content type when the entity has none. A failure to obtain the stream is
                    // wrapped in ProtocolException.
                    req = scspMethodFactory.getPostMethod(location, entity.getContent(),
                            contentType, entity.getContentLength());
                } catch (UnsupportedOperationException | IOException e) {
                    throw new ProtocolException("Error during creation of the new POST method for a redirect", e);
                }
                HttpUtil.close((CloseableHttpResponse) response);
                break;
            default:
                // isRedirected approves only the four handled methods, so this line is reached
                // only when getRedirect is called directly for some other method.
                throw new IllegalStateException("Not implemented.");
        }
        return req;
    }
}
