/*
 * Resolves user details providers by name from the Spring context under an authorization. prefix.
 * It gets the context through ApplicationContextAware, so it must run as a Spring bean before
 * lookups.
 */
package eu.valnevan.alfred.edge.security.authorization;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class UserDetailsProviderRegistry implements ApplicationContextAware {

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * For a name of ldap, the bean authorization.ldap is fetched. Only a missing bean becomes
     * IllegalArgumentException; a bean of the wrong type propagates Spring's own exception.
     */
    public UserDetailsProvider getProvider(String name) {
        try {
            return applicationContext.getBean("authorization." + name, UserDetailsProvider.class);
        } catch (NoSuchBeanDefinitionException ex) {
            throw new IllegalArgumentException("Unknown authorization provider " + name);
        }
    }
}
