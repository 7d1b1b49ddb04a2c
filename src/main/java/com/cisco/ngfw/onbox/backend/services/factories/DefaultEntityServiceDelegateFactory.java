/*
 * Finds the service delegate bean for an entity class by a naming convention, and falls back to
 * one shared default delegate when no such class or bean exists.
 */
package com.cisco.ngfw.onbox.backend.services.factories;

import com.cisco.ngfw.onbox.backend.services.EntityServiceDelegate;
import com.cisco.ngfw.onbox.models.IdEntity;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class DefaultEntityServiceDelegateFactory implements EntityServiceDelegateFactory {
    private static final Logger LOGGER = Logger.getLogger(DefaultEntityServiceDelegateFactory.class);
    /**
     * Anonymous subtype with no overrides, so it has only inherited behaviour; this one instance
     * serves every entity type through an unchecked cast.
     */
    private static final EntityServiceDelegate<IdEntity> DEFAULT_DELEGATE =
            new EntityServiceDelegate<IdEntity>() {
            };
    @Autowired
    private ApplicationContext applicationContext;

    @Override
    @SuppressWarnings("unchecked")
    public <T extends IdEntity> EntityServiceDelegate<T> getDelegate(final Class<T> entityClass) {
        try {
            // For example, entity class Foo maps to FooServiceDelegate in the package of
            // EntityServiceDelegate.
            final Class<EntityServiceDelegate<T>> delegateType = (Class<EntityServiceDelegate<T>>) Class
                    .forName(String.format("%s.%sServiceDelegate", EntityServiceDelegate.class.getPackage().getName(),
                            entityClass.getSimpleName()));

            return applicationContext.getBean(delegateType);

        } catch (final ClassNotFoundException | NoSuchBeanDefinitionException e) {

            // A missing class and a missing bean both end here; in Spring, several matching beans
            // also land here, since NoUniqueBeanDefinitionException extends
            // NoSuchBeanDefinitionException.
            LOGGER.debug("No EntityServiceDelegate bean found for the entity type: " + entityClass.getSimpleName()
                    + ", cause:" + e.getMessage());

            return (EntityServiceDelegate<T>) DEFAULT_DELEGATE;
        }
    }
}
