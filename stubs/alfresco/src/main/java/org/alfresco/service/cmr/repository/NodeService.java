// Stands in for the document repository's NodeService: nodes with their type, properties and
// aspects, in a tree of child associations, and peer associations between them.
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.QNamePattern;

public interface NodeService {

	NodeRef getRootNode(StoreRef storeRef);

	boolean exists(NodeRef nodeRef);

	/** @return null for a node the repository never held */
	NodeRef.Status getNodeStatus(NodeRef nodeRef);

	ChildAssociationRef createNode(NodeRef parentRef, QName assocTypeQName, QName assocQName,
			QName nodeTypeQName);

	/**
	 * sys:node-uuid (with sys:store-protocol and sys:store-identifier) among the properties gives the
	 * new node that reference.
	 */
	ChildAssociationRef createNode(NodeRef parentRef, QName assocTypeQName, QName assocQName,
			QName nodeTypeQName, Map<QName, Serializable> properties);

	ChildAssociationRef moveNode(NodeRef nodeToMoveRef, NodeRef newParentRef, QName assocTypeQName,
			QName assocQName);

	void deleteNode(NodeRef nodeRef);

	QName getType(NodeRef nodeRef);

	void setType(NodeRef nodeRef, QName typeQName);

	Set<QName> getAspects(NodeRef nodeRef);

	boolean hasAspect(NodeRef nodeRef, QName aspectTypeQName);

	void addAspect(NodeRef nodeRef, QName aspectTypeQName, Map<QName, Serializable> aspectProperties);

	void removeAspect(NodeRef nodeRef, QName aspectTypeQName);

	/** A copy of the node's properties. */
	Map<QName, Serializable> getProperties(NodeRef nodeRef);

	Serializable getProperty(NodeRef nodeRef, QName qname);

	/** Replaces all the node's properties. */
	void setProperties(NodeRef nodeRef, Map<QName, Serializable> properties);

	/** Sets the given properties, keeping the others. */
	void addProperties(NodeRef nodeRef, Map<QName, Serializable> properties);

	void setProperty(NodeRef nodeRef, QName qname, Serializable value);

	ChildAssociationRef getPrimaryParent(NodeRef nodeRef);

	List<ChildAssociationRef> getParentAssocs(NodeRef nodeRef);

	List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef);

	List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef, QNamePattern typeQNamePattern,
			QNamePattern qnamePattern);

	/** A null pattern matches all; at most maxResults associations. */
	List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef, QNamePattern typeQNamePattern,
			QNamePattern qnamePattern, int maxResults, boolean preload);

	/** The child of that cm:name under an association of that type, or null. */
	NodeRef getChildByName(NodeRef nodeRef, QName assocTypeQName, String childName);

	int countChildAssocs(NodeRef nodeRef, boolean isPrimary);

	ChildAssociationRef addChild(NodeRef parentRef, NodeRef childRef, QName assocTypeQName, QName qname);

	boolean removeChildAssociation(ChildAssociationRef childAssocRef);

	AssociationRef createAssociation(NodeRef sourceRef, NodeRef targetRef, QName assocTypeQName);

	void removeAssociation(NodeRef sourceRef, NodeRef targetRef, QName assocTypeQName);

	List<AssociationRef> getSourceAssocs(NodeRef targetRef, QNamePattern qnamePattern);

	List<AssociationRef> getTargetAssocs(NodeRef sourceRef, QNamePattern qnamePattern);
}
