// Stands in for the document repository's descriptor service (bean "DescriptorService"): the
// repository's major version, a setting of the bean.
package org.alfresco.stub;

import org.alfresco.service.descriptor.Descriptor;
import org.alfresco.service.descriptor.DescriptorService;

public class HostDescriptorService implements DescriptorService {

	private String versionMajor;

	public void setVersionMajor(String versionMajor) {
		this.versionMajor = versionMajor;
	}

	@Override
	public Descriptor getCurrentRepositoryDescriptor() {
		return () -> versionMajor;
	}
}
