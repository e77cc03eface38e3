// Stands in for the document repository's module service: the modules on the class path, each
// from its alfresco/module/<id>/module.properties (module.id, module.version).
package org.alfresco.stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.alfresco.service.cmr.module.ModuleDetails;
import org.alfresco.service.cmr.module.ModuleService;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class HostModuleService implements ModuleService {

	private final Map<String, ModuleDetails> modules = new HashMap<>();

	public HostModuleService() throws IOException {
		for (Resource resource : new PathMatchingResourcePatternResolver()
				.getResources("classpath*:alfresco/module/*/module.properties")) {
			Properties properties = new Properties();
			try (InputStream in = resource.getInputStream()) {
				properties.load(in);
			}
			// Only module.id and module.version are read here, while Alfresco's module details
			// also carry the other entries of module.properties, such as title and description.
			String id = properties.getProperty("module.id");
			String version = properties.getProperty("module.version");
			modules.put(id, new ModuleDetails() {
				@Override
				public String getId() {
					return id;
				}

				@Override
				public String getModuleVersionNumber() {
					return version;
				}
			});
		}
	}

	@Override
	public ModuleDetails getModule(String moduleId) {
		return modules.get(moduleId);
	}
}
