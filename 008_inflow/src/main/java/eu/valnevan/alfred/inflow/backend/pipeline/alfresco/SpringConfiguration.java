/*
 * Spring configuration that builds the pipeline's repository-facing beans from the Alfresco
 * ServiceRegistry and from beans looked up by name in the application context. It creates a
 * telemetry service with an empty settings map, a FileFolderService on the node and node-locator
 * services, and an InflowVersionService wired through setters and then initialised. Two private
 * helpers offer setter injection by reflection and class lookup that returns null when a class is
 * absent.
 */
package eu.valnevan.alfred.inflow.backend.pipeline.alfresco;

import eu.valnevan.alfred.inflow.backend.server.telemetry.TelemetryService;
import eu.valnevan.alfred.inflow.backend.server.telemetry.TelemetryServiceFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;

import org.alfresco.repo.domain.node.NodeDAO;
import org.alfresco.repo.node.db.DbNodeServiceImpl;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.search.SearchService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.ReflectionUtils;

@Configuration
public class SpringConfiguration {

    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private ServiceRegistry serviceRegistry;

    @Bean
    public TelemetryService telemetryService() {
        // The empty map gives the factory no settings, so it uses whatever defaults it has.
        return new TelemetryServiceFactory().createTelemetryService(Collections.emptyMap());
    }

    @Bean
    public FileFolderService fileFolderService() {
        return new FileFolderService(serviceRegistry.getNodeService(),
            serviceRegistry.getNodeLocatorService());
    }


    /**
     * Each collaborator not on ServiceRegistry is fetched by bean name and type, and Spring's
     * getBean throws if the name is missing or the type does not fit, which fails context startup.
     */
    @Bean
    public InflowVersionService version3Service() {
        InflowVersionService versionService = new InflowVersionService();

        versionService.setNodeService(serviceRegistry.getNodeService());
        versionService.setDbNodeService(applicationContext.getBean("dbNodeService", DbNodeServiceImpl.class));
        versionService.setSearcher(applicationContext.getBean("versionSearchService",
            SearchService.class));
        versionService.setDictionaryService(serviceRegistry.getDictionaryService());
        versionService.setPolicyComponent(applicationContext.getBean("policyComponent",
            PolicyComponent.class));
        versionService.setPolicyBehaviourFilter(applicationContext.getBean("policyBehaviourFilter",
            BehaviourFilter.class));
        versionService.setPermissionService(serviceRegistry.getPermissionService());
        versionService.setNodeDAO(applicationContext.getBean("nodeDAO", NodeDAO.class));

        // The repository's major version is queried but its value is not used
        serviceRegistry.getDescriptorService().getCurrentRepositoryDescriptor().getVersionMajor();
        // Runs only after every setter above, so initialisation sees all the collaborators.
        versionService.initialise();

        return versionService;
    }

    /**
     * findMethod matches the setter's parameter type exactly against the argument's runtime class,
     * so a setter declared with a supertype parameter is not found and IllegalStateException is
     * thrown.
     */
    private <T> void injectWithReflection(Object object, String setterName, T toInject) {
        Method method = ReflectionUtils.findMethod(object.getClass(), setterName,
            new Class[]{toInject.getClass()});
        if (method == null) {
            throw new IllegalStateException(
                "Method '#" + setterName + "(" + toInject.getClass().getCanonicalName() + ")' "
                    + "not found on class '" + object.getClass().getCanonicalName() + "'");
        }

        // Reflective access and invocation failures are rethrown as IllegalStateException with the
        // original cause attached.
        try {
            method.invoke(object, toInject);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(
                "Failed to invoke '#" + setterName + "(" + toInject.getClass().getCanonicalName() + ")' "
                    + "on class '" + object.getClass().getCanonicalName() + "'", e);
        }
    }

    /**
     * Returns null instead of throwing when the class is not on the classpath, so callers can
     * probe for optional classes.
     */
    private Class<?> getClassOrNull(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
