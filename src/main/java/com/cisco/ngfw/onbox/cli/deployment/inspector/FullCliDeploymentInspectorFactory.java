/*
 * Builds, once at startup, a lookup from an entity class's simple name to the
 * FullCliDeploymentInspector bean that handles that entity, and serves lookups from it. Spring
 * injects every inspector bean as a list. After construction, init resolves each bean's type
 * argument T with GenericTypeResolver and stores the bean under that class's simple name. Lookups
 * by name or by Class return the stored inspector, or null when none matched, so callers must
 * check for null.
 */
package com.cisco.ngfw.onbox.cli.deployment.inspector;

import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;
import org.springframework.stereotype.Component;

@Component
public class FullCliDeploymentInspectorFactory
{
    private final Logger LOGGER = LoggerFactory.getLogger(getClass());
    private final List<FullCliDeploymentInspector<? extends ConfigEntity>> fullCliDeploymentInspectors;
    /**
     * Filled only by init. Keys are simple names, so two inspectors whose entity classes share a
     * simple name collide, and the later one in the injected list wins.
     */
    private final Map<String, FullCliDeploymentInspector<? extends ConfigEntity>> modelToInspector = new HashMap<>();

    @Autowired
    public FullCliDeploymentInspectorFactory(
            List<FullCliDeploymentInspector<? extends ConfigEntity>> fullCliDeploymentInspectors)
    {
        this.fullCliDeploymentInspectors = fullCliDeploymentInspectors;
    }

    @PostConstruct
    private void init()
    {
        long start = System.currentTimeMillis();

        for (FullCliDeploymentInspector<? extends ConfigEntity> fullCliDeploymentInspector : fullCliDeploymentInspectors)
        {
            updateModelToInspector(fullCliDeploymentInspector);
        }

        long end = System.currentTimeMillis();
        LOGGER.debug(String.format("Creating mapping between ConfigEntities " +
                "and FullCliDeploymentInspectors took %s ms.", (end - start)));
    }

    // The generic type can't be known at compile time, so the cast is unchecked.
    @SuppressWarnings("unchecked")
    public <T extends ConfigEntity> FullCliDeploymentInspector<T> fullCliDeploymentInspectorFor(String entityClassName) {
        if (modelToInspector.containsKey(entityClassName)) {
            return (FullCliDeploymentInspector<T>) modelToInspector.get(entityClassName);
        } else {
            LOGGER.debug(String.format("No FullCliDeploymentInspector is found for %s entity.", entityClassName));
            return null;
        }
    }

    /**
     * Reduces the Class to its simple name so that it hits the same keys init stored.
     */
    public <T extends ConfigEntity> FullCliDeploymentInspector<T> fullCliDeploymentInspectorFor(Class<T> entityClass) {
        return fullCliDeploymentInspectorFor(entityClass.getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private void updateModelToInspector(FullCliDeploymentInspector<? extends ConfigEntity> fullCliDeploymentInspector) {
        final Class baseInspectorClass = FullCliDeploymentInspector.class;
        final Class specificInspectorClass = fullCliDeploymentInspector.getClass();
        // Finds which concrete class the inspector's class hierarchy binds to T. The result is
        // null when that binding can't be resolved, for example when T is left as a type variable,
        // and such inspectors are only logged.
        final Class reliableEntityType = GenericTypeResolver.resolveTypeArgument(specificInspectorClass, baseInspectorClass);

        if (reliableEntityType != null) {
            modelToInspector.put(reliableEntityType.getSimpleName(), fullCliDeploymentInspector);
        } else {
            LOGGER.warn(String.format("%s FullCliDeploymentInspector couldn't be match to any entity class.",
                    specificInspectorClass.getSimpleName()));
        }
    }
}
