// Stands in for the document repository's node reference: a node's store and id, written
// "protocol://identifier/id".
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Pattern;

public class NodeRef implements Serializable {

	private static final Pattern NODE_REF = Pattern.compile("[^:/]+://[^/]+/[^/]+");

	private final StoreRef storeRef;
	private final String id;

	public NodeRef(StoreRef storeRef, String id) {
		this.storeRef = Objects.requireNonNull(storeRef);
		this.id = Objects.requireNonNull(id);
	}

	/** @param nodeRef {@code protocol://identifier/id} */
	public NodeRef(String nodeRef) {
		if (!isNodeRef(nodeRef)) {
			throw new IllegalArgumentException("Invalid node reference: " + nodeRef);
		}
		int slash = nodeRef.lastIndexOf('/');
		this.storeRef = new StoreRef(nodeRef.substring(0, slash));
		this.id = nodeRef.substring(slash + 1);
	}

	public static boolean isNodeRef(String nodeRef) {
		return nodeRef != null && NODE_REF.matcher(nodeRef).matches();
	}

	public StoreRef getStoreRef() {
		return storeRef;
	}

	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NodeRef && storeRef.equals(((NodeRef) o).storeRef) && id.equals(((NodeRef) o).id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(storeRef, id);
	}

	@Override
	public String toString() {
		return storeRef + "/" + id;
	}

	/** The state of a node the repository holds. */
	public static class Status {

		/**
		 * Alfresco's NodeRef.Status also carries the node reference and transaction ids; this stub
		 * keeps only the deleted flag.
		 */
		private final boolean deleted;

		public Status(boolean deleted) {
			this.deleted = deleted;
		}

		public boolean isDeleted() {
			return deleted;
		}
	}
}
