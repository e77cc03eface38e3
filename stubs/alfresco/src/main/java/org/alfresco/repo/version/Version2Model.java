// Stands in for the document repository's version store model: the names that the parts use and
// the store that keeps the versions.
package org.alfresco.repo.version;

import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.QName;

public interface Version2Model {

	String NAMESPACE_URI = "http://www.alfresco.org/model/versionstore/2.0";

	StoreRef VERSION_STORE = new StoreRef("versionStore", "version2Store");

	QName PROP_QNAME_VERSION_LABEL = QName.createQName(NAMESPACE_URI, "versionLabel");
	QName CHILD_QNAME_VERSIONS = QName.createQName(NAMESPACE_URI, "version");
}
