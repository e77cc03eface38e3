package eu.valnevan.alfred.edge.featureflags;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.alfresco.repo.web.filter.beans.DependencyInjectedFilter;
import org.alfresco.util.PropertyCheck;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Servlet Filter that transforms HTTP request headers to internal feature flags.
 */
public class FeatureFlagServletFilter implements DependencyInjectedFilter, InitializingBean {

	private final static Logger logger = LoggerFactory.getLogger(FeatureFlagServletFilter.class);

	private FeatureFlagRegistry featureFlagRegistry;
	private FeatureFlagRouter featureFlagRouter;

	private final boolean filterEnabled;

	public FeatureFlagServletFilter(FeatureFlagRegistry featureFlagRegistry, FeatureFlagRouter featureFlagRouter,
			Properties globalProperties) {
		this.featureFlagRegistry = featureFlagRegistry;
		this.featureFlagRouter = featureFlagRouter;

		// Read once at construction. Changing the property later has no effect on this instance.
		filterEnabled = isFilterEnabled(globalProperties);
	}

	@Override
	public void afterPropertiesSet() {
		PropertyCheck.mandatory(this, "featureFlagRegistry", featureFlagRegistry);
		PropertyCheck.mandatory(this, "featureFlagRouter", featureFlagRouter);
	}

	/**
	 * Checks for HTTP request headers and saves corresponding feature flags.
	 *
	 * @param context  application context
	 * @param request  request object
	 * @param response response object
	 * @param chain    filter chain
	 */
	@Override
	public void doFilter(ServletContext context, ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		if (!filterEnabled) {
			logger.debug("Feature flag servlet filter is disabled");
			chain.doFilter(request, response);
			return;
		}

		// Non-HTTP requests get no flags but still pass through the chain and the clearing below.
		if (request instanceof HttpServletRequest) {
			HttpServletRequest httpServletRequest = (HttpServletRequest) request;
			logger.debug("Processing HTTP request {}", httpServletRequest.getRequestURL());
			resolveFeatureFlags(httpServletRequest);
		}

		// The finally block clears this thread's flags even if the chain throws. Without it,
		// values would carry over to the next request handled by the same thread.
		try {
			// Process the rest of the filter chain
			chain.doFilter(request, response);

		} finally {
			featureFlagRouter.clearFeatureFlagContext();
		}

	}

	/**
	 * Store feature flags found in request headers.
	 *
	 * @param request Request object
	 */
	private void resolveFeatureFlags(HttpServletRequest request) {
		Enumeration<String> headerNames = request.getHeaderNames();
		if (headerNames == null || !headerNames.hasMoreElements()) {
			logger.debug("No request headers found");
			return;
		}

		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();
			logger.trace("Checking header name {}", headerName);
			if (headerName == null || headerName.isEmpty()) {
				continue;
			}

			// Example: header "X-Beta" maps to flag "Beta". Because registry lookups ignore case,
			// "x-beta" also matches a flag registered as "BETA".
			String flag = removeHeaderPrefix(headerName);

			if (featureFlagRegistry.containsFeatureFlag(flag)) {
				// If the header is sent more than once, getHeader returns only the first value.
				String value = request.getHeader(headerName);
				featureFlagRouter.setFeatureFlag(flag, value);
			} else {
				logger.debug("No feature flag found for header '{}'", headerName);
			}
		}
	}

	private static String removeHeaderPrefix(String headerName) {
		// startsWith has already confirmed the prefix, so replaceFirst with (?i) removes exactly
		// that leading "X-" in any case. Names without the prefix are used unchanged as flag keys.
		if (headerName.toLowerCase().startsWith("x-")) {
			return headerName.replaceFirst("(?i)X-", ""); //(?i) = ignore case
		} else {
			return headerName;
		}
	}

	/**
	 * Determines from the global properties if the feature flags context filter is
	 * enabled. Default is true.
	 *
	 * @param globalProperties global Alfresco properties
	 *
	 * @return true if servlet filter is enabled
	 */
	private static boolean isFilterEnabled(Properties globalProperties) {
		String prop = globalProperties
				.getProperty("eu.valnevan.alfred.edge.featureflags.servletfilter.enabled", "true");
		// Only "true", ignoring case, enables the filter. Any other value, such as "yes", disables
		// it.
		return Boolean.parseBoolean(prop);
	}
}
