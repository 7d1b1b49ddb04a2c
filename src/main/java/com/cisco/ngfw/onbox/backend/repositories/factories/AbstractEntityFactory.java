/*
 * Finds the Spring repository bean for an entity class by convention. A subclass maps the entity's
 * simple name to a fully qualified repository class name, that class is loaded with Class.forName,
 * and the bean of that type is taken from the application context.
 */
package com.cisco.ngfw.onbox.backend.repositories.factories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Abstract repository factory. Takes an entity class and looks up the repository bean for it based on
 * naming convention.
 */
public abstract class AbstractEntityFactory<T> {

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * A class that cannot be loaded gives an error naming the entity. Any other failure, such as a
     * missing bean, gives an error naming the repository class, or null if the class was never
     * loaded. The cast to T is unchecked, so it does not fail here.
     */
    public T getRepository(@NotNull final Class<?> entityClass) {
        String repositoryClassSimpleName = null;
        try {
            Class<?> repositoryClass = this.getRepositoryClassForEntity(entityClass.getSimpleName());
            repositoryClassSimpleName = repositoryClass.getSimpleName();
            T repository = (T) applicationContext.getBean(repositoryClass);
            return repository;
        } catch (ClassNotFoundException e) {
            String message = String.format("There is no repository found for entity %s", entityClass.getSimpleName());
            throw new ApplicationException(message);
        } catch (Exception e) {
            String message = String.format("No bean has been found for %s", repositoryClassSimpleName);
            throw new ApplicationException(message, e);
        }
    }

    /**
     * Class.forName throws ClassNotFoundException when no class has the built name, and
     * getRepository relies on that exception to tell the two failure cases apart.
     */
    protected Class<?> getRepositoryClassForEntity(final String entityClassName) throws ClassNotFoundException {

        Class<?> repositoryClass = null;
        String absolutePathForRepository = getAbsolutePathForRepository(entityClassName);
        repositoryClass = Class.forName(absolutePathForRepository);
        return repositoryClass;
    }

    /**
     * Subclass hook that builds the fully qualified repository class name from the entity's simple
     * name.
     */
    protected abstract String getAbsolutePathForRepository(String entityClassName);

}
