// Stands in for the document repository's content model names (cm: and sys:) that the parts use.
package org.alfresco.model;

import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

/**
 * Declares only a handful of content model names; the library's ContentModel has many more, such
 * as cm:title, which code here builds with QName.createQName instead.
 */
public interface ContentModel {

	String SYSTEM_MODEL_1_0_URI = "http://www.alfresco.org/model/system/1.0";

	QName ASSOC_CHILDREN = QName.createQName(SYSTEM_MODEL_1_0_URI, "children");
	QName PROP_STORE_PROTOCOL = QName.createQName(SYSTEM_MODEL_1_0_URI, "store-protocol");
	QName PROP_STORE_IDENTIFIER = QName.createQName(SYSTEM_MODEL_1_0_URI, "store-identifier");
	QName PROP_NODE_UUID = QName.createQName(SYSTEM_MODEL_1_0_URI, "node-uuid");
	QName PROP_NODE_DBID = QName.createQName(SYSTEM_MODEL_1_0_URI, "node-dbid");

	QName TYPE_CONTENT = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "content");
	QName TYPE_FOLDER = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "folder");
	QName TYPE_CATEGORY = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "category");
	QName ASPECT_AUDITABLE = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "auditable");
	QName ASPECT_VERSIONABLE = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "versionable");
	QName ASSOC_CONTAINS = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "contains");
	QName ASSOC_CATEGORIES = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "categories");
	QName ASSOC_SUBCATEGORIES = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "subcategories");
	QName PROP_NAME = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "name");
	QName PROP_CONTENT = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "content");
	QName PROP_CREATOR = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "creator");
	QName PROP_MODIFIED = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "modified");
	QName PROP_MODIFIER = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "modifier");
	QName PROP_OWNER = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "owner");
	QName PROP_VERSION_LABEL = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "versionLabel");
}
