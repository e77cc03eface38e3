// Stands in for the document repository's service registry (bean "ServiceRegistry"): hands out the
// host's services.
package org.alfresco.stub;

import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.module.ModuleService;

public class HostServiceRegistry implements ServiceRegistry {

	private ModuleService moduleService;

	public void setModuleService(ModuleService moduleService) {
		this.moduleService = moduleService;
	}

	@Override
	public ModuleService getModuleService() {
		return moduleService;
	}
}
