// Stands in for the document repository's VersionUtil: properties of a frozen version node turned
// back into the versioned node's properties.
package org.alfresco.repo.version.common;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.service.namespace.QName;

public final class VersionUtil {

	private VersionUtil() {
	}

	public static void convertFrozenToOriginalProps(Map<QName, Serializable> props) {
		throw new UnsupportedOperationException("not in the stand-in yet");
	}
}
