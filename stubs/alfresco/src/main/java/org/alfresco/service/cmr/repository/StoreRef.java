// Stands in for the document repository's store reference: a store's protocol and identifier,
// written "protocol://identifier".
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.Objects;

public class StoreRef implements Serializable {

	/**
	 * Alfresco's StoreRef also declares protocol names such as PROTOCOL_WORKSPACE as string
	 * constants; this stub has only these two store references.
	 */
	public static final StoreRef STORE_REF_WORKSPACE_SPACESSTORE = new StoreRef("workspace", "SpacesStore");
	public static final StoreRef STORE_REF_ARCHIVE_SPACESSTORE = new StoreRef("archive", "SpacesStore");

	private static final String SEPARATOR = "://";

	private final String protocol;
	private final String identifier;

	public StoreRef(String protocol, String identifier) {
		this.protocol = Objects.requireNonNull(protocol);
		this.identifier = Objects.requireNonNull(identifier);
	}

	/** @param storeRef {@code protocol://identifier} */
	public StoreRef(String storeRef) {
		int separator = storeRef.indexOf(SEPARATOR);
		if (separator < 1 || separator + SEPARATOR.length() == storeRef.length()) {
			throw new IllegalArgumentException("Invalid store reference: " + storeRef);
		}
		this.protocol = storeRef.substring(0, separator);
		this.identifier = storeRef.substring(separator + SEPARATOR.length());
	}

	public String getProtocol() {
		return protocol;
	}

	public String getIdentifier() {
		return identifier;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof StoreRef && protocol.equals(((StoreRef) o).protocol)
				&& identifier.equals(((StoreRef) o).identifier);
	}

	@Override
	public int hashCode() {
		return Objects.hash(protocol, identifier);
	}

	@Override
	public String toString() {
		return protocol + SEPARATOR + identifier;
	}
}
