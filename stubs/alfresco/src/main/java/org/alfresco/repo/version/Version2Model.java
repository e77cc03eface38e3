// Stands in for the document repository's version store model names that the parts use.
package org.alfresco.repo.version;

import org.alfresco.service.namespace.QName;

public interface Version2Model {

	String NAMESPACE_URI = "http://www.alfresco.org/model/versionstore/2.0";

	QName PROP_QNAME_VERSION_LABEL = QName.createQName(NAMESPACE_URI, "versionLabel");
	QName CHILD_QNAME_VERSIONS = QName.createQName(NAMESPACE_URI, "version");
}
