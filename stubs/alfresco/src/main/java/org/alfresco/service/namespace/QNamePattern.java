// Stands in for the document repository's QNamePattern: matches qualified names.
package org.alfresco.service.namespace;

public interface QNamePattern {

	boolean isMatch(QName qname);
}
