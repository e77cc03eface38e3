// Stands in for the document repository's node reference. Only passed through so far (a null node
// with ContentService.getWriter); its members come with the parts that read them.
package org.alfresco.service.cmr.repository;

public class NodeRef {
}
