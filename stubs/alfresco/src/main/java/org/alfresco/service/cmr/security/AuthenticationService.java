// Stands in for the document repository's AuthenticationService: who the current user is.
package org.alfresco.service.cmr.security;

public interface AuthenticationService {

	/** @return null when no user is authenticated */
	String getCurrentUserName();
}
