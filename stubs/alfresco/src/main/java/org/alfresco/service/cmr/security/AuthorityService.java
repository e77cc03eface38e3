// Stands in for the document repository's AuthorityService: the users and groups the host knows.
package org.alfresco.service.cmr.security;

public interface AuthorityService {

	boolean authorityExists(String name);
}
