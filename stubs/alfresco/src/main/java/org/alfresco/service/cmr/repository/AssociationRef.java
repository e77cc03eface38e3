// Stands in for the document repository's peer association: source, type and target. Equal when
// the three are.
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.Objects;

import org.alfresco.service.namespace.QName;

/**
 * Holds a peer association as source, type and target only; Alfresco's AssociationRef also carries
 * the association's id, which this stub lacks.
 */
public class AssociationRef implements Serializable {

	private final NodeRef sourceRef;
	private final QName typeQName;
	private final NodeRef targetRef;

	public AssociationRef(NodeRef sourceRef, QName typeQName, NodeRef targetRef) {
		this.sourceRef = sourceRef;
		this.typeQName = typeQName;
		this.targetRef = targetRef;
	}

	public NodeRef getSourceRef() {
		return sourceRef;
	}

	public QName getTypeQName() {
		return typeQName;
	}

	public NodeRef getTargetRef() {
		return targetRef;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AssociationRef)) {
			return false;
		}
		AssociationRef other = (AssociationRef) o;
		return Objects.equals(sourceRef, other.sourceRef) && Objects.equals(typeQName, other.typeQName)
				&& Objects.equals(targetRef, other.targetRef);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sourceRef, typeQName, targetRef);
	}

	@Override
	public String toString() {
		return sourceRef + " -[" + typeQName + "]-> " + targetRef;
	}
}
