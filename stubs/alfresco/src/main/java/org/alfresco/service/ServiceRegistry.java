// Stands in for the document repository's ServiceRegistry: hands out the host's services.
package org.alfresco.service;

import org.alfresco.service.cmr.module.ModuleService;

public interface ServiceRegistry {

	ModuleService getModuleService();
}
