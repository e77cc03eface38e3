// Stands in for the document repository's search service of the version store (bean
// "versionSearchService"); the parts only hand it on.
package org.alfresco.stub;

import org.alfresco.service.cmr.search.SearchService;

public class HostSearchService implements SearchService {
}
