/*
 * Builds, at startup, a map from entity class to CLI generator class by scanning this class's
 * package for concrete ConfigEntityCliGenerator subtypes. Each generator is keyed by the first
 * type argument of its direct generic superclass. Lookups by class or by type name walk up the
 * entity's superclass chain until a mapped class is found, then return the Spring bean of that
 * generator type, or a directly created instance when no bean is defined. init must have run
 * before any lookup.
 */
package com.cisco.ngfw.onbox.cli.deployment;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.utils.ReflectionsProvider;

import java.lang.reflect.ParameterizedType;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class CliGeneratorFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(CliGeneratorFactory.class);

    /**
     * Filled once in init and null before it; each entity class maps to exactly one generator
     * class.
     */
    private Map<Class<? extends ConfigEntity>, Class<? extends ConfigEntityCliGenerator>> modelToCliGeneratorType;

    private final ApplicationContext applicationContext;

    @Autowired
    public CliGeneratorFactory(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @PostConstruct
    @SuppressWarnings("unchecked")
    private void init() {
        long start = System.currentTimeMillis();
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two concrete
        // generators for the same entity class fail initialization.
        modelToCliGeneratorType = ReflectionsProvider.getReflectionsForPackageWithName(getClass().getPackage().getName(), false)
                .getSubTypesOf(ConfigEntityCliGenerator.class)
                .stream()
                .filter(FactoryUtils::isNotAbstract)
                .collect(Collectors.toMap(
                        (generatorType) -> getGeneratorEntity(generatorType),
                        (generatorType) -> generatorType));

        long end = System.currentTimeMillis();
        LOGGER.debug(String.format("Creating mapping between ConfigEntity and ConfigEntityCliGenerator took %s ms.", (end - start)));
    }

    @SuppressWarnings("unchecked")
    public <T extends ConfigEntity> ConfigEntityCliGenerator<T> cliGeneratorFor(Class<T> entityClass) {
        Class<? extends ConfigEntityCliGenerator> generatorClass = getCliGeneratorClass(entityClass);
        if (generatorClass == null) {
            return null;
        }

        try {
            // Looks the bean up by type, so a generator defined as a bean shares that bean's state
            // across callers.
            return applicationContext.getBean(generatorClass);
        }
        catch (NoSuchBeanDefinitionException exception) {
            // Generators that are not Spring beans are instantiated directly
            return FactoryUtils.initializeClassInstance(generatorClass);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends ConfigEntity> ConfigEntityCliGenerator<T> cliGeneratorFor(String entityType) {
        // Returns null when the type name resolves to no model class, just as when no generator is
        // mapped.
        Class<T> entityClass = ReflectionsProvider.modelClassFromType(entityType);
        if (entityClass == null) {
            return null;
        }
        return cliGeneratorFor(entityClass);
    }

    @SuppressWarnings("unchecked")
    private Class<? extends ConfigEntity> getGeneratorEntity(Class<? extends ConfigEntityCliGenerator> generatorClass) {
        // Example: a generator declared as extending a base class parameterized with Foo maps to
        // Foo. A generator whose direct superclass is not parameterized fails this cast during
        // init.
        return (Class<? extends ConfigEntity>) ((ParameterizedType) generatorClass.getGenericSuperclass()).getActualTypeArguments()[0];
    }

    private <T, G extends ConfigEntity> Class<? extends ConfigEntityCliGenerator> getCliGeneratorClass(Class<T> entityClass) {
        // Example: if Child extends Parent and only Parent has a generator, the Child lookup
        // misses and recurses to Parent. The walk ends with null once the superclass of Object,
        // which is null, is reached.
        Class<? extends ConfigEntityCliGenerator> generatorClass = modelToCliGeneratorType.get(entityClass);
        if (generatorClass != null) {
            return generatorClass;
        }
        LOGGER.debug("No class found with name " + entityClass.getSimpleName() + ", checking if there is a CLI class for its parent.");
        @SuppressWarnings("unchecked")
        Class<G> parentClass = (Class<G>) entityClass.getSuperclass();
        return parentClass == null ? null : getCliGeneratorClass(parentClass);
    }
}
