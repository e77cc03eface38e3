// Stands in for the document repository's DependencyInjectedFilter: a filter bean of the
// repository context that the host runs around each request.
package org.alfresco.repo.web.filter.beans;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public interface DependencyInjectedFilter {

	void doFilter(ServletContext context, ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException;
}
