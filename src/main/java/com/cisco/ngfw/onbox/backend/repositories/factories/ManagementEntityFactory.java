/*
 * Resolves the repository for a management entity with the same fallback chain as the
 * configuration factory. It first tries the bean of the conventionally named class. When that
 * class does not exist, it uses the injected general ManagementEntityRepository. Any other failure
 * retries by bean name "<Entity>Repository", and if that fails too it throws ApplicationException
 * with key "GENERAL.unknownError".
 */
package com.cisco.ngfw.onbox.backend.repositories.factories;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Repository factory for Management entities.
 */

@Component("ManagementEntityFactory")
public class ManagementEntityFactory extends AbstractEntityFactory<ManagementEntityRepository> {

    /**
     * Prefix for conventional names, the same package as the configuration repositories; entity
     * Bar maps to com.cisco.ngfw.onbox.backend.repositories.BarRepository.
     */
    private final String MANAGEMENT_ENTITY_SERVICE_PACKAGE = "com.cisco.ngfw.onbox.backend.repositories";

    /**
     * Separate injection, since the context field in AbstractEntityFactory is private.
     */
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private ManagementEntityRepository managementEntityRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(ManagementEntityFactory.class);

    @Override
    public ManagementEntityRepository getRepository(@NotNull Class<?> entityClass) {
        Class<?> repositoryClass = null;
        try {
            repositoryClass = this.getRepositoryClassForEntity(entityClass.getSimpleName());
            // A bean that is not a ManagementEntityRepository fails this cast and falls through to
            // the name-based retry.
            ManagementEntityRepository repository = (ManagementEntityRepository) applicationContext.getBean(repositoryClass);
            return repository;
        } catch (ClassNotFoundException e) {
            LOGGER.debug("Using default management entity repository for {}", entityClass.getSimpleName());
            // The general repository stands in only when the conventional class is absent.
            if (this.managementEntityRepository == null) {
                LOGGER.error("Management Entity Repository was not found");
                throw new ApplicationException("GENERAL.unknownError");
            } else {
                return this.managementEntityRepository;
            }

        } catch (Exception e) {
            try {
                // Name-based retry, for example bean "BarRepository" for entity Bar.
                ManagementEntityRepository repository = (ManagementEntityRepository) applicationContext.getBean(entityClass.getSimpleName() + "Repository");
                LOGGER.debug("Retrieved Repo using entityClass name:" + entityClass.getSimpleName());
                return repository;
            } catch (Exception be) {
                LOGGER.error("No bean has been found for {}", repositoryClass.getSimpleName() + " " + be.getMessage());
            }
            // Reached only after both lookups failed.
            throw new ApplicationException("GENERAL.unknownError");
        }
    }

    @Override
    protected String getAbsolutePathForRepository(final String entityClassName) {
        String absolutePath = String.format("%s.%sRepository", MANAGEMENT_ENTITY_SERVICE_PACKAGE, entityClassName);
        return absolutePath;
    }
}
