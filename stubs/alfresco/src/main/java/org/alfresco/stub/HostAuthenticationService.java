// Stands in for the document repository's authentication service (bean "AuthenticationService"):
// the user the current thread is authenticated as (set by the host for each web script call).
package org.alfresco.stub;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.security.AuthenticationService;

public class HostAuthenticationService implements AuthenticationService {

	@Override
	public String getCurrentUserName() {
		return AuthenticationUtil.getFullyAuthenticatedUser();
	}
}
