// Stands in for the document repository's behaviour filter (bean "policyBehaviourFilter").
package org.alfresco.stub;

import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public class HostBehaviourFilter implements BehaviourFilter {

	@Override
	public void disableBehaviour() {
		throw new UnsupportedOperationException("not in the stand-in yet");
	}

	@Override
	public void disableBehaviour(QName className) {
		throw new UnsupportedOperationException("not in the stand-in yet");
	}

	@Override
	public void disableBehaviour(NodeRef nodeRef, QName className) {
		throw new UnsupportedOperationException("not in the stand-in yet");
	}

	@Override
	public void enableBehaviour(NodeRef nodeRef, QName className) {
		throw new UnsupportedOperationException("not in the stand-in yet");
	}

	@Override
	public boolean isEnabled(NodeRef nodeRef, QName className) {
		throw new UnsupportedOperationException("not in the stand-in yet");
	}
}
