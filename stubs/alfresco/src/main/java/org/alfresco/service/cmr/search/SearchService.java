// Stands in for the document repository's SearchService; the parts only hand it on.
package org.alfresco.service.cmr.search;

public interface SearchService {
}
