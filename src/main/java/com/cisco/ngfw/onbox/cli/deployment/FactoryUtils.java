/*
 * Helpers for factory code: a check that a class is concrete, and reflective creation through a
 * no-argument constructor, where instantiation, access and cast failures are logged and rethrown
 * as CliGenerationException with the "DEPLOY.deltaCliError" key.
 */
package com.cisco.ngfw.onbox.cli.deployment;

import com.cisco.ngfw.onbox.exceptions.CliGenerationException;

import java.lang.reflect.Modifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;

/**
 * Static utility methods for Factory classes.
 */
final class FactoryUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(FactoryUtils.class);

    private FactoryUtils() {
        // prevent instantiation
    }

    static <G> boolean isNotAbstract(final Class<G> entityClass) {
        return !Modifier.isAbstract(entityClass.getModifiers());
    }

    static <G> G initializeClassInstance(Class<G> entityClass) {
        try {
            // Without a public no-argument constructor, an InstantiationException is thrown here
            // so the catch block below reports it the same way.
            if (ClassUtils.hasConstructor(entityClass)) {
                return entityClass.newInstance();
            } else {
                throw new InstantiationException();
            }
        } catch (InstantiationException | IllegalAccessException | ClassCastException e) {
            LOGGER.error("Error creating instance of type " + entityClass.getSimpleName(), e);
            throw new CliGenerationException("DEPLOY.deltaCliError");
        }
    }
}
