/*
 * At bean startup, maps every Entity subtype found by the shared model reflections scan to the
 * simple names of the classes that serve as its Neo4j labels, then answers lookups and
 * colon-joined label strings from that map. The map is filled only by the startup method, so
 * lookups depend on it having run. Classes absent from the scan are rejected with
 * IllegalArgumentException.
 */
package com.cisco.ngfw.onbox.backend.repositories.util;

import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.utils.ReflectionsProvider;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.validation.constraints.NotNull;

import org.neo4j.ogm.annotation.Index;
import org.neo4j.ogm.annotation.NodeEntity;
import org.reflections.ReflectionUtils;
import org.reflections.Reflections;
import org.springframework.stereotype.Component;

@Component
public class Neo4jLabelsProviderImpl implements Neo4jLabelsProvider {

    private static final String PACKAGE_MODELS = "com.cisco.ngfw.onbox.models";

    private static final String LABELS_SEPARATOR = ":";

    /**
     * Static, so the model scan is shared by every instance rather than repeated per bean.
     */
    private static final Reflections REFLECTIONS = ReflectionsProvider.getModelsReflections();

    /**
     * Written only during startup and read without synchronization afterwards; the stored sets are
     * returned to callers as is.
     */
    private final Map<Class<? extends Entity>, Set<String>> classToRelevantLabels = new HashMap<>();

    @Override
    public Set<String> getRelevantLabelsForClass(@NotNull Class<? extends Entity> entityClass) {
        if (!classToRelevantLabels.containsKey(entityClass)) {
            throw new IllegalArgumentException(Strings.lenientFormat("Unknown given entity class %s", entityClass));
        }

        return classToRelevantLabels.get(entityClass);
    }

    @Override
    public String getRelevantLabelsAsString(@NotNull Class<? extends Entity> entityClass) {
        final Set<String> indexedLabels = getRelevantLabelsForClass(entityClass);
        // For labels {"Host", "NetworkObject"} this yields "Host:NetworkObject" or the reverse,
        // since the set has no defined order.
        return Joiner.on(LABELS_SEPARATOR).join(indexedLabels);
    }

    @PostConstruct
    private Map<Class<? extends Entity>, Set<String>> initializeClassToRelevantLabelsMap() {
        final Set<Class<? extends Entity>> entityList = REFLECTIONS.getSubTypesOf(Entity.class);

        for (Class<? extends Entity> entityClass : entityList) {
            final Set<String> labels = findRelevantLabelsForClass(entityClass);
            classToRelevantLabels.put(entityClass, labels);
        }

        return classToRelevantLabels;
    }

    /**
     * Only simple names are kept, so two label classes with the same simple name in different
     * packages collapse into one label.
     */
    private static Set<String> findRelevantLabelsForClass(Class<? extends Entity> entityClass) {
        final Set<Class<?>> labelClasses = findRelevantLabelClasses(entityClass);

        return labelClasses.stream()
                           .map(Class::getSimpleName)
                           .collect(Collectors.toSet());
    }

    private static Set<Class<?>> findRelevantLabelClasses(Class<? extends Entity> entityClass) {
        // must have some field with Index annotation
        final Predicate<Class<?>> withIndexAnnotatedField = clazz -> !ReflectionUtils.getFields(clazz,
                ReflectionUtils.withAnnotation(Index.class)).isEmpty();

        // Must be annotated as a node entity
        final Predicate<Class<?>> withNodeEntityAnnotation = clazz -> !ReflectionUtils.getAnnotations(clazz,
                annotation -> annotation.annotationType()
                                         .equals(NodeEntity.class))
                                                               .isEmpty();

        // A supertype counts as a label only if it is annotated with NodeEntity and has an
        // Index-annotated field.
        final Set<Class<?>> relevantClasses = ReflectionUtils.getAllSuperTypes(entityClass,
                withNodeEntityAnnotation, withIndexAnnotatedField);
        // Adding the class itself guarantees its own name is always a label, even when it fails
        // both checks.
        relevantClasses.add(entityClass);
        return relevantClasses;
    }

}
