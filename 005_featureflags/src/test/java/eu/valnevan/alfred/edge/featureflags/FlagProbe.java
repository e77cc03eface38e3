/*
 * Wraps the response so that a call to sendError(int) during the chain snapshots the router's
 * flags, then snapshots them again once the chain has returned. HIGHEST_PRECEDENCE places it
 * outside the feature flag filter, so the second snapshot shows the state after that filter has
 * finished; the test reads both fields from its own thread.
 */
package eu.valnevan.alfred.edge.featureflags;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.alfresco.repo.web.filter.beans.DependencyInjectedFilter;
import org.springframework.core.Ordered;

/**
 * Test filter, outermost in the host: records the router's answers when the host answers the
 * request (inside the feature flag filter) and after the filters have returned.
 */
public class FlagProbe implements DependencyInjectedFilter, Ordered {

	private final FeatureFlagRouter router;
	/**
	 * Written on the request thread and read by the test thread, hence volatile.
	 */
	volatile String inside;
	volatile String after;

	public FlagProbe(FeatureFlagRouter router) {
		this.router = router;
	}

	/**
	 * Yields e.g. "Beta=true/true Gamma=null": Beta's stored value, whether Beta is enabled, then
	 * Gamma's value.
	 */
	String answer() {
		return "Beta=" + router.getFeatureFlag("Beta") + "/" + router.featureEnabled("Beta") + " Gamma="
				+ router.getFeatureFlag("Gamma");
	}

	@Override
	public void doFilter(ServletContext context, ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// inside is updated only if the chain calls sendError(int) on this wrapper; any other way
		// of answering leaves its previous value.
		chain.doFilter(request, new HttpServletResponseWrapper((HttpServletResponse) response) {
			@Override
			public void sendError(int sc) throws IOException {
				inside = answer();
				super.sendError(sc);
			}
		});
		after = answer();
	}

	@Override
	public int getOrder() {
		return HIGHEST_PRECEDENCE;
	}
}
