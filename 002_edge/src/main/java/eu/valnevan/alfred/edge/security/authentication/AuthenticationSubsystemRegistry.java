/*
 * Resolves an authentication subsystem by name from the Spring context, which Spring injects
 * through the ApplicationContextAware callback. A name such as alfresco is looked up as bean
 * authentication.alfresco of type IAuthenticationSubsystem. A missing bean becomes an
 * IllegalArgumentException naming the requested subsystem.
 */
package eu.valnevan.alfred.edge.security.authentication;

import eu.valnevan.alfred.edge.security.authentication.subsystem.IAuthenticationSubsystem;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class AuthenticationSubsystemRegistry implements ApplicationContextAware {

    /**
     * Null until Spring calls setApplicationContext, so lookups must come after that.
     */
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public IAuthenticationSubsystem getAuthenticationSubsystem(String name) {
        try {
            return applicationContext.getBean("authentication." + name, IAuthenticationSubsystem.class);
        } catch (NoSuchBeanDefinitionException ex) {
            throw new IllegalArgumentException(String.format("Invalid authentication subsystem '%s'", name));
        }
    }
}
