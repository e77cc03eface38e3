// Stands in for the document repository's VersionUtil: properties of a frozen version node turned
// back into the versioned node's properties.
package org.alfresco.repo.version.common;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.repo.version.Version2Model;
import org.alfresco.service.namespace.QName;

public final class VersionUtil {

	private VersionUtil() {
	}

	/** Drops the version's own properties (of the version store model) from the frozen ones. */
	public static void convertFrozenToOriginalProps(Map<QName, Serializable> props) {
		props.keySet().removeIf(name -> Version2Model.NAMESPACE_URI.equals(name.getNamespaceURI()));
	}
}
