// Stands in for the document repository's DataTypeDefinition: a property's data type, by its name.
package org.alfresco.service.cmr.dictionary;

import org.alfresco.service.namespace.QName;

public interface DataTypeDefinition {

	String URI = "http://www.alfresco.org/model/dictionary/1.0";

	QName ANY = QName.createQName(URI, "any");
	QName TEXT = QName.createQName(URI, "text");
	QName MLTEXT = QName.createQName(URI, "mltext");
	QName CONTENT = QName.createQName(URI, "content");
	QName LONG = QName.createQName(URI, "long");
	QName DATETIME = QName.createQName(URI, "datetime");
	QName CATEGORY = QName.createQName(URI, "category");

	QName getName();
}
