// Stands in for the document repository's PolicyScope: what of a node a version keeps (its
// aspects).
package org.alfresco.repo.policy;

import java.util.LinkedHashSet;
import java.util.Set;

import org.alfresco.service.namespace.QName;

public class PolicyScope {

	private final Set<QName> aspects = new LinkedHashSet<>();

	public void addAspect(QName aspect) {
		aspects.add(aspect);
	}

	public Set<QName> getAspects() {
		return aspects;
	}
}
