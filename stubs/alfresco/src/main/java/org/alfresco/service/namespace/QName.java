// Stands in for the document repository's qualified name. Only passed through so far (with
// ContentService.getWriter); its members come with the parts that read them.
package org.alfresco.service.namespace;

public class QName {
}
