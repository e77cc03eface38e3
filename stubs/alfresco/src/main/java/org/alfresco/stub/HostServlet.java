// Stands in for the document repository's web front: runs the DependencyInjectedFilter beans
// around each request and dispatches /s/... and /service/... to the host's routes.
package org.alfresco.stub;

import java.io.IOException;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.alfresco.repo.web.filter.beans.DependencyInjectedFilter;

public class HostServlet extends HttpServlet {

	/** One entry of the dispatch: serves the request and answers true if the path is its own. */
	public interface Route {
		boolean serve(String path, HttpServletRequest request, HttpServletResponse response)
				throws IOException, ServletException;
	}

	private static final String[] SERVICE_PREFIXES = { "/s/", "/service/" };

	private final List<DependencyInjectedFilter> filters;
	private final List<Route> routes;

	public HostServlet(List<DependencyInjectedFilter> filters, List<Route> routes) {
		this.filters = filters;
		this.routes = routes;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		new FilterChain() {
			private int next;

			@Override
			public void doFilter(ServletRequest req, ServletResponse res) throws IOException, ServletException {
				if (next < filters.size()) {
					filters.get(next++).doFilter(getServletContext(), req, res, this);
				} else {
					dispatch((HttpServletRequest) req, (HttpServletResponse) res);
				}
			}
		}.doFilter(request, response);
	}

	private void dispatch(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String path = request.getPathInfo() == null ? "" : request.getPathInfo();
		for (String prefix : SERVICE_PREFIXES) {
			if (path.startsWith(prefix)) {
				String servicePath = path.substring(prefix.length() - 1);
				for (Route route : routes) {
					if (route.serve(servicePath, request, response)) {
						return;
					}
				}
			}
		}
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}
}
