/*
 * Implements a Spring bean-definition registry post-processor whose callbacks do nothing, leaving
 * definitions and factory unchanged.
 */
package eu.valnevan.alfred.logging;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;

public class NullBeanDefinitionRegistryPostProcessor implements BeanDefinitionRegistryPostProcessor {

    /**
     * Spring invokes this before postProcessBeanFactory; the empty body registers or alters no
     * definitions.
     */
    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {

    }

    /**
     * Runs after the registry phase, before beans are instantiated.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {

    }
}
