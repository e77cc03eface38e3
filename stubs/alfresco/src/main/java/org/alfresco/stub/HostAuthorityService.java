// Stands in for the document repository's authority service (bean "AuthorityService").
package org.alfresco.stub;

import org.alfresco.service.cmr.security.AuthorityService;

public class HostAuthorityService implements AuthorityService {

	@Override
	public boolean authorityExists(String name) {
		throw new UnsupportedOperationException("not in the stand-in yet");
	}
}
