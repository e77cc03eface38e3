// Stands in for the document repository's DescriptorService: what repository this is.
package org.alfresco.service.descriptor;

public interface DescriptorService {

	Descriptor getCurrentRepositoryDescriptor();
}
