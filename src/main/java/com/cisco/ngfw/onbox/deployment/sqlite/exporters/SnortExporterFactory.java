/*
 * Finds the exporter class for a config entity type and hands out an instance. At startup, init
 * scans this package for concrete SnortExporter classes and maps each one's entity type, read from
 * its generic superclass, to the exporter class. getExporter resolves through that map, walking up
 * the entity's superclass chain. It prefers a Spring bean and falls back to a reflective no-arg
 * instance. It hides OnDeploymentSnortExporter types, which are reached only through
 * getOnDeploymentExporter.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.utils.NgfwReflections;
import com.cisco.ngfw.utils.ReflectionsProvider;

import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

@Component
public class SnortExporterFactory {
    private final Logger LOGGER = LoggerFactory.getLogger(SnortExporterFactory.class);

    /**
     * Keyed by entity class; filled once in init and only read afterwards.
     */
    private Map<Class<? extends ConfigEntity>, Class<? extends SnortExporter>> modelToSnortExporterType = new HashMap<>();

    private ApplicationContext applicationContext;

    @Autowired
    public SnortExporterFactory(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @PostConstruct
    private void init() {
        long start = System.currentTimeMillis();
        List<Class<? extends SnortExporter>> exporters =
            ReflectionsProvider.getReflectionsForPackageWithName(this.getClass().getPackage().getName(), false)
                .getSubTypesOf(SnortExporter.class)
                .stream()
                .filter(this::isNotInterface)
                .filter(this::isNotAbstract)
                .collect(Collectors.toList());

        // If two exporters name the same entity type, the later put replaces the earlier one.
        exporters.forEach(exporter ->
                modelToSnortExporterType.put(getExporterEntity(exporter), exporter));

        long end = System.currentTimeMillis();
        LOGGER.debug(
            String.format("Creating mapping between ConfigEntity and SnortExporter took %s ms.", end - start));
    }

    @SuppressWarnings("unchecked")
    public <T extends ConfigEntity> SnortExporter<T> getExporter(Class<T> entityClass) {
        Class<? extends SnortExporter> exporterClass = getExporterClass(entityClass);
        // Returns null when no exporter is mapped for the class or any superclass. It also returns
        // null for on-deployment exporters, so callers of this method never receive one.
        if (exporterClass == null || OnDeploymentSnortExporter.class.isAssignableFrom(exporterClass)) {
            return null;
        }

        try {
            // A Spring bean keeps its injected dependencies; without a bean definition, a fresh
            // unmanaged instance is built on every call.
            return (SnortExporter<T>) applicationContext.getBean(exporterClass);
        } catch (NoSuchBeanDefinitionException exception) {
            return (SnortExporter<T>) initializeClassInstance(exporterClass);
        }
    }

    public <T extends ConfigEntity> OnDeploymentSnortExporter<?> getOnDeploymentExporter(Class<T> entityClass) {
        // Found by bean type and entity rather than through the startup map, and returned only if
        // the bean also implements OnDeploymentSnortExporter.
        BaseSnortExporter<?> exporter = (BaseSnortExporter<?>) NgfwReflections.getBeanOfTypeForEntity(
            applicationContext, BaseSnortExporter.class, entityClass);
        if (exporter == null || !OnDeploymentSnortExporter.class.isAssignableFrom(exporter.getClass())) {
            return null;
        }
        return (OnDeploymentSnortExporter<?>) exporter;
    }

    private <G> boolean isNotAbstract(Class<G> entityClass) {
        return !Modifier.isAbstract(entityClass.getModifiers());
    }

    private <G> boolean isNotInterface(Class<G> entityClass) {
        return !Modifier.isInterface(entityClass.getModifiers());
    }

    /**
     * Every concrete exporter must directly extend a parameterized class whose first type argument
     * is the entity; otherwise the ParameterizedType cast fails during init. Example: an exporter
     * extending BaseSnortExporter<Foo> maps Foo.
     */
    private Class<? extends ConfigEntity> getExporterEntity(Class<? extends SnortExporter> exporterClass) {
        return (Class<? extends ConfigEntity>) ((ParameterizedType) exporterClass.getGenericSuperclass())
            .getActualTypeArguments()[0];
    }

    @SuppressWarnings("unchecked")
    private <G> G initializeClassInstance(Class<G> entityClass) {
        try {
            // hasConstructor with no parameter types checks for a public no-arg constructor. If
            // there is none, it is reported the same way as a failed instantiation.
            if (!ClassUtils.hasConstructor(entityClass)) {
                throw new InstantiationException();
            }
            return entityClass.newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassCastException e) {
            LOGGER.error("Error creating instance of type " + entityClass.getSimpleName(), e);
            // Every failure is logged and then becomes an ApplicationException with the generic
            // unknown-error key.
            throw new ApplicationException("GENERAL.unknownError", e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T, G extends ConfigEntity> Class<? extends SnortExporter> getExporterClass(Class<T> entityClass) {
        Class<? extends SnortExporter> exporterClass = modelToSnortExporterType
            .get(entityClass);
        if (exporterClass != null) {
            return exporterClass;
        } else {
            LOGGER.debug("No class found with name " + entityClass.getSimpleName());
            // Example: with only Base mapped and Sub extending Base, a lookup for Sub misses,
            // recurses with Base and returns its exporter. Reaching Object, whose superclass is
            // null, ends the search with null.
            Class<G> superclass = (Class<G>) entityClass.getSuperclass();
            return superclass == null ? null :
                getExporterClass(superclass);
        }
    }
}
