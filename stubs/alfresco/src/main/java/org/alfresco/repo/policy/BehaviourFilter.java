// Stands in for the document repository's BehaviourFilter: switches behaviours (policies) off and on
// within the current transaction, for all classes, one class, or one class on one node.
package org.alfresco.repo.policy;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface BehaviourFilter {

	void disableBehaviour();

	void disableBehaviour(QName className);

	void disableBehaviour(NodeRef nodeRef, QName className);

	void enableBehaviour(NodeRef nodeRef, QName className);

	boolean isEnabled(NodeRef nodeRef, QName className);
}
