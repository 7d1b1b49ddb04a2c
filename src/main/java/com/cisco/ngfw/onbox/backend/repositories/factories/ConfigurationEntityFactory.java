/*
 * Resolves the repository for a configuration entity, falling back in steps instead of failing at
 * once. If the conventionally named repository class exists and has a bean, that bean is returned.
 * If no such class exists, the injected general ConfigurationEntityRepository is used. Any other
 * failure retries by bean name "<Entity>Repository" and ends in an ApplicationException with key
 * "GENERAL.unknownError" if that also fails.
 */
package com.cisco.ngfw.onbox.backend.repositories.factories;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Factory for Configuration entities
 */
@Component("ConfigurationEntityFactory")
public class ConfigurationEntityFactory extends AbstractEntityFactory<ConfigurationEntityRepository> {

    /**
     * Package prefix for conventional names; an entity Foo maps to
     * com.cisco.ngfw.onbox.backend.repositories.FooRepository.
     */
    private final String CONFIG_ENTITY_SERVICE_PACKAGE = "com.cisco.ngfw.onbox.backend.repositories";

    /**
     * Injected separately because the superclass's context field is private and not visible here.
     */
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationEntityFactory.class);

    @Override
    public ConfigurationEntityRepository getRepository(@NotNull final Class<?> entityClass) {
        Class<?> repositoryClass = null;
        try {
            repositoryClass = this.getRepositoryClassForEntity(entityClass.getSimpleName());
            // A bean of another type makes the cast throw ClassCastException, which lands in the
            // generic catch and triggers the name-based retry.
            ConfigurationEntityRepository repository = (ConfigurationEntityRepository) applicationContext.getBean(repositoryClass);
            return repository;
        } catch (ClassNotFoundException e) {
            LOGGER.debug("Using default configuration entity repository for {}", entityClass.getSimpleName());
            // The default repository is used only when no class follows the naming convention, not
            // when the class exists but has no bean.
            if (this.configurationEntityRepository == null) {
                LOGGER.error("configuration Entity Repository was not found");
                throw new ApplicationException("GENERAL.unknownError");
            } else {
                return this.configurationEntityRepository;
            }
        } catch (Exception e) {
            try {
                // Name-based retry, for example bean "FooRepository" for entity Foo.
                ConfigurationEntityRepository repository = (ConfigurationEntityRepository) applicationContext.getBean(entityClass.getSimpleName() + "Repository");
                LOGGER.debug("Retrieved Repo using entityClass name:" + entityClass.getSimpleName());
                return repository;
            } catch (Exception be) {
                LOGGER.error("No bean has been found for {}", repositoryClass.getSimpleName() + " " + be.getMessage());
            }
            // Reached only when the name-based lookup also failed.
            throw new ApplicationException("GENERAL.unknownError");
        }
    }

    @Override
    protected String getAbsolutePathForRepository(final String entityClassName) {
        String absolutePath = String.format("%s.%sRepository", CONFIG_ENTITY_SERVICE_PACKAGE, entityClassName);
        return absolutePath;
    }
}
