// Stands in for the document repository's ModuleService: the modules installed in the host.
package org.alfresco.service.cmr.module;

public interface ModuleService {

	/** @return the module of that id, or null when none is installed */
	ModuleDetails getModule(String moduleId);
}
