// Stands in for the document repository's ModuleDetails: what a module's module.properties says.
package org.alfresco.service.cmr.module;

public interface ModuleDetails {

	String getId();

	/** The module's {@code module.version}. */
	String getModuleVersionNumber();
}
