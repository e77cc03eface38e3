/*
 * Builds Apache HttpClient instances for Swarm that share one lazily created pooling connection
 * manager, capped at the configured total and per-host connection counts and wrapped by the
 * telemetry service. Each client gets the Swarm redirect strategy and basic-auth credentials
 * parsed from a "user:password" string. It also gets one timeout for connecting, reading and
 * leasing, and no automatic retries. The shared manager doubles as the pool statistics view, so
 * both getters hand out the same object.
 */
package eu.valnevan.alfred.objectstorage.swarm.http;

import eu.valnevan.alfred.objectstorage.swarm.scsp.ScspMethodFactory;
import eu.valnevan.alfred.objectstorage.telemetry.TelemetryService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hides the complexity of creating a httpclient to Swarm.
 */
public class HttpClientFactory {

    private static final Logger LOG = LoggerFactory.getLogger(HttpClientFactory.class);

    /**
     * Group 1 is the text before the first colon and group 2 is everything after it, so
     * "user:pa:ss" gives "user" and "pa:ss". Leading spaces are dropped, but the greedy second
     * group keeps trailing spaces in the password.
     */
    private final Pattern userPswdPattern = Pattern.compile("^\\s*([^\\:]+)\\:(.*)\\s*$");

    private int maxTotalNbrOfConnections;
    private int maxNbrOfConnectionsPerHost;
    private int timeout;
    private String credentials;
    private ScspMethodFactory scspFactory;

    /**
     * Created on first request by either synchronized getter, then reused by every client this
     * factory builds.
     */
    private CustomPoolingHttpClientConnectionManager connectionManager;

    private TelemetryService telemetryService;

    public HttpClientFactory(int maxTotalNbrOfConnections, int maxNbrOfConnectionsPerHost, int timeout,
                             String credentials, ScspMethodFactory scspFactory, TelemetryService telemetryService) {
        this.maxTotalNbrOfConnections = maxTotalNbrOfConnections;
        this.maxNbrOfConnectionsPerHost = maxNbrOfConnectionsPerHost;
        this.timeout = timeout;
        this.credentials = credentials;
        this.scspFactory = scspFactory;
        this.telemetryService = telemetryService;
    }


    /**
     * Both getters lock this factory, so concurrent first calls still create only one manager.
     */
    public synchronized HttpClientConnectionManager getHttpClientConnectionManager() {
        if (connectionManager == null) {
            connectionManager = createHttpClientConnectionManager();
        }
        return connectionManager;
    }

    public synchronized HttpClientConnectionPoolStats getHttpConnectionStats() {
        if (connectionManager == null) {
            connectionManager = createHttpClientConnectionManager();
        }
        return connectionManager;
    }

    /**
     * The manager that is kept and shared is the object returned by telemetryService.monitor,
     * which need not be connManager itself.
     */
    protected CustomPoolingHttpClientConnectionManager createHttpClientConnectionManager() {
        final CustomPoolingHttpClientConnectionManager connManager = new CustomPoolingHttpClientConnectionManager();
        connManager.setDefaultMaxPerRoute(maxNbrOfConnectionsPerHost);
        connManager.setMaxTotal(maxTotalNbrOfConnections);

        //Monitor this connection manager
        return telemetryService.monitor(connManager);
    }

    /**
     * Create a HttpClient.
     */
    public CloseableHttpClient createHttpClient() {
        // Each call builds a new client over the same pooled manager. Because a connection manager
        // is supplied, the builder's own max-connection settings are not used to create a pool,
        // and the limits set on the shared manager apply. With retries disabled, an I/O failure
        // reaches the caller instead of being resent.
        HttpClientBuilder httpClientBuilder = telemetryService.monitor(HttpClients.custom()
                .setRedirectStrategy(createRedirectStrategy())
                .setConnectionManager(getHttpClientConnectionManager())
                // shared by every client of this factory: closing one client leaves it open
                .setConnectionManagerShared(true)
                .setDefaultCredentialsProvider(createCredentialsProvider())
                .setMaxConnTotal(maxTotalNbrOfConnections)
                .setMaxConnPerRoute(maxNbrOfConnectionsPerHost)
                .setDefaultRequestConfig(createRequestConfig())
                .disableAutomaticRetries());
        return httpClientBuilder.build();
    }

    protected RedirectStrategy createRedirectStrategy() {
        return new SwarmRedirectStrategy(scspFactory);
    }

    protected RequestConfig createRequestConfig() {
        // Timeouts are in milliseconds. Expect-continue makes a request with a body send its
        // headers first and wait for the server's interim reply, and the redirect strategy also
        // inspects 100 responses that carry a Location.
        return RequestConfig.custom()

                // cookies can be ignored on these request
                .setCookieSpec("ignoreCookies")

                .setExpectContinueEnabled(true)

                // the same timeout is used for socket reads, connecting and leasing a pooled connection
                .setSocketTimeout(timeout)

                .setConnectTimeout(timeout)

                .setConnectionRequestTimeout(timeout)

                .build();
    }

    protected CredentialsProvider createCredentialsProvider() {
        CredentialsProvider credProvider = new BasicCredentialsProvider();
        // The value is read through the getter, so a subclass that overrides getCredentials
        // changes what is parsed. A blank or null value yields an empty provider and no basic
        // authentication.
        String credentials = getCredentials();
        if (StringUtils.isBlank(credentials)) {
            return credProvider;
        }

        Matcher matcher = userPswdPattern.matcher(credentials);
        // A value without a colon, or one starting with a colon, does not match. For example
        // "admin" fails here, and the factory throws instead of continuing without credentials.
        if (matcher.find() == false) {
            LOG.error("Cannot parse username & password! (expected format: username:password)");
            throw new IllegalArgumentException("Cannot parse username & password! "
                    + "(expected format: username:password)");
        }
        String username = matcher.group(1);
        String password = matcher.group(2);
        LOG.info("HTTP basic authentication with username: {}", username);

        UsernamePasswordCredentials userPswdCredentials = new UsernamePasswordCredentials(username, password);
        // AuthScope.ANY offers these credentials to any host and realm that challenges, and only
        // the username is logged.
        credProvider.setCredentials(AuthScope.ANY, userPswdCredentials);
        return credProvider;
    }

    protected int getMaxTotalNbrOfConnections() {
        return maxTotalNbrOfConnections;
    }

    protected int getMaxNbrOfConnectionsPerHost() {
        return maxNbrOfConnectionsPerHost;
    }

    protected int getTimeout() {
        return timeout;
    }

    protected String getCredentials() {
        return credentials;
    }

    protected ScspMethodFactory getScspFactory() {
        return scspFactory;
    }
}
