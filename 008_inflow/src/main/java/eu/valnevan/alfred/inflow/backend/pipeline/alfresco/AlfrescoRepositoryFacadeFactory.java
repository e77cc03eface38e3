/*
 * Builds repository facades from Spring-injected Alfresco services. Each createFacade call makes a
 * new AlfrescoRepositoryFacadeImpl. It is handed the injected services together with the user name
 * the authentication service reports at that moment.
 */
package eu.valnevan.alfred.inflow.backend.pipeline.alfresco;

import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.model.AlfrescoRepositoryFacade;

import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.security.AuthenticationService;
import org.osgi.framework.BundleContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AlfrescoRepositoryFacadeFactory {

    @Autowired
    private ServiceRegistry serviceRegistry;

    @Autowired
    private BehaviourFilter policyBehaviourFilter;

    @Autowired
    private FileFolderService fileFolderService;

    @Autowired
    private InflowVersionService inflowVersionService;

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private BundleContext bundleContext;

    public AlfrescoRepositoryFacade createFacade() {
        // The user name is read on every call rather than at injection, so each facade receives
        // whoever is authenticated when it is created.
        return new AlfrescoRepositoryFacadeImpl(serviceRegistry, policyBehaviourFilter, fileFolderService,
                inflowVersionService,
                authenticationService.getCurrentUserName(), bundleContext);
    }
}
