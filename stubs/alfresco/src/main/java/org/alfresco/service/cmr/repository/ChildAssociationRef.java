// Stands in for the document repository's child association: parent, child, the association's
// type and name, and whether it is the child's primary one. Equal when type, parent, name and child
// are.
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.Objects;

import org.alfresco.service.namespace.QName;

/**
 * Alfresco's ChildAssociationRef also keeps an nth-sibling index, which this stub leaves out; like
 * that class, equality here ignores the primary flag.
 */
public class ChildAssociationRef implements Serializable {

	private final QName typeQName;
	private final NodeRef parentRef;
	private final QName qName;
	private final NodeRef childRef;
	private final boolean primary;

	public ChildAssociationRef(QName typeQName, NodeRef parentRef, QName qName, NodeRef childRef) {
		this(typeQName, parentRef, qName, childRef, false);
	}

	public ChildAssociationRef(QName typeQName, NodeRef parentRef, QName qName, NodeRef childRef,
			boolean primary) {
		this.typeQName = typeQName;
		this.parentRef = parentRef;
		this.qName = qName;
		this.childRef = childRef;
		this.primary = primary;
	}

	public QName getTypeQName() {
		return typeQName;
	}

	public NodeRef getParentRef() {
		return parentRef;
	}

	public QName getQName() {
		return qName;
	}

	public NodeRef getChildRef() {
		return childRef;
	}

	public boolean isPrimary() {
		return primary;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ChildAssociationRef)) {
			return false;
		}
		ChildAssociationRef other = (ChildAssociationRef) o;
		return Objects.equals(typeQName, other.typeQName) && Objects.equals(parentRef, other.parentRef)
				&& Objects.equals(qName, other.qName) && Objects.equals(childRef, other.childRef);
	}

	@Override
	public int hashCode() {
		return Objects.hash(typeQName, parentRef, qName, childRef);
	}

	@Override
	public String toString() {
		return "[" + typeQName + "] " + parentRef + " -> " + childRef + " [" + qName + (primary ? ", primary]" : "]");
	}
}
