// Stands in for the document repository's authority service (bean "AuthorityService"): the host's
// users (setting stub.users) are its authorities.
package org.alfresco.stub;

import java.util.HashSet;
import java.util.Set;

import org.alfresco.service.cmr.security.AuthorityService;

public class HostAuthorityService implements AuthorityService {

	private final Set<String> users = new HashSet<>();

	/** @param users {@code user:password,user:password} */
	public void setUsers(String users) {
		for (String user : users.split(",")) {
			if (!user.isBlank()) {
				this.users.add(user.split(":", 2)[0].trim());
			}
		}
	}

	@Override
	public boolean authorityExists(String name) {
		return users.contains(name);
	}
}
