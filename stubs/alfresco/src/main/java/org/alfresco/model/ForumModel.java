// Stands in for the document repository's forum model names that the parts use.
package org.alfresco.model;

import org.alfresco.service.namespace.QName;

public interface ForumModel {

	String FORUMS_MODEL_1_0_URI = "http://www.alfresco.org/model/forum/1.0";

	QName ASPECT_DISCUSSABLE = QName.createQName(FORUMS_MODEL_1_0_URI, "discussable");
}
