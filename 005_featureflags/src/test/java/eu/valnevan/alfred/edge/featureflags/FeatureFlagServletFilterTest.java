/*
 * Starts the repository stub host with the feature flag servlet filter switched on or off by a
 * property, registers "Beta" with default false and sends real HTTP requests through it. The
 * FlagProbe bean in the host records the flags seen while the request is answered and after the
 * filters return, and the tests compare those snapshots. One host serves the whole class; the
 * switched-off case starts and stops its own.
 */
package eu.valnevan.alfred.edge.featureflags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;

import org.alfresco.stub.RepositoryHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FeatureFlagServletFilterTest {

	private static RepositoryHost host;

	@BeforeAll
	static void start() throws Exception {
		host = start("true");
	}

	@AfterAll
	static void stop() {
		host.stop();
	}

	private static RepositoryHost start(String filterEnabled) throws Exception {
		Properties settings = new Properties();
		settings.setProperty("stub.port", "0");
		settings.setProperty("eu.valnevan.alfred.edge.featureflags.servletfilter.enabled", filterEnabled);
		RepositoryHost started = RepositoryHost.start(settings);
		// The registry comes from the started host's context, so the flag is registered after
		// start but before any request.
		started.getContext().getBean(FeatureFlagRegistry.class).registerFeatureFlag("Beta", false);
		return started;
	}

	/** Sends one request with the header through the host and answers the probe. */
	private static FlagProbe request(RepositoryHost target, String header, String value) throws Exception {
		HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(
				HttpRequest.newBuilder(URI.create(target.getBaseUrl() + "/s/probe")).header(header, value).build(),
				HttpResponse.BodyHandlers.discarding());
		// The probe's fields keep the answers of the last request, so they are read right after
		// send has returned.
		return target.getContext().getBean(FlagProbe.class);
	}

	@Test
	void flagHeaderSetsRegisteredFlagForTheRequestOnly() throws Exception {
		FlagProbe probe = request(host, "X-Beta", "true");
		// Inside the request the header turns Beta on; afterwards its default false is back, and
		// Gamma, never registered, stays null.
		assertEquals("Beta=true/true Gamma=null", probe.inside);
		assertEquals("Beta=false/false Gamma=null", probe.after);

		// The flag name works with or without the "X-" prefix, while a header for the unregistered
		// Gamma changes nothing.
		assertEquals("Beta=true/true Gamma=null", request(host, "Beta", "true").inside);
		assertEquals("Beta=false/false Gamma=null", request(host, "X-Gamma", "true").inside);
	}

	@Test
	void globalPropertySwitchesFilterOff() throws Exception {
		RepositoryHost off = start("false");
		try {
			// With the property false, the same X-Beta header leaves Beta at its default.
			assertEquals("Beta=false/false Gamma=null", request(off, "X-Beta", "true").inside);
		} finally {
			// Stopped in finally so a failed assertion does not leave the second host running.
			off.stop();
		}
	}

	@Test
	void afterPropertiesSetRefusesMissingRegistryOrRouter() {
		FeatureFlagRegistry registry = new FeatureFlagRegistry();
		FeatureFlagRouter router = new FeatureFlagRouter(registry, new ThreadLocalFlagStore());
		// A null registry or a null router makes afterPropertiesSet throw
		// IllegalArgumentException; the empty Properties play no part in that.
		assertThrows(IllegalArgumentException.class,
				() -> new FeatureFlagServletFilter(null, router, new Properties()).afterPropertiesSet());
		assertThrows(IllegalArgumentException.class,
				() -> new FeatureFlagServletFilter(registry, null, new Properties()).afterPropertiesSet());
	}
}
