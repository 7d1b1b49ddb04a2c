/*
 * Builds, once at startup, a map from each Entity subtype returned by the model Reflections scan
 * to the labels used for indexing. Those labels are the simple names of the class itself plus any
 * supertypes that carry @NodeEntity and declare an @Index field. The @PostConstruct initializer
 * fills the map, and the two lookup methods only read it. A class missing from the map makes the
 * lookups throw rather than return an empty set.
 */
package com.cisco.ngfw.onbox.backend.repositories.util;

import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.utils.ReflectionsProvider;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;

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

/**
 * Provides a utility for retrieving labels by Class objects for Neo4j's database
 * 
 * For each entity model class, retrieves the labels of interest for indexing: the class itself and its
 * supertypes annotated with `@NodeEntity` that have an `@Index` field.
 *
 */
@Component
public class Neo4jLabelsProviderImpl implements Neo4jLabelsProvider
{
    private static final String PACKAGE_MODELS = "com.cisco.ngfw.onbox.models";
    private static final String LABELS_SEPARATOR = ":";
    private static final Reflections REFLECTIONS = ReflectionsProvider.getModelsReflections();

    private final Map<Class<? extends Entity>, Set<String>> classToRelevantLabels;

    public Neo4jLabelsProviderImpl()
    {
        classToRelevantLabels = new HashMap<>();
    }

    @Override
    public Set<String> getRelevantLabelsForClass(@NotNull final Class<? extends Entity> entityClass)
    {
        // Each entity class the scan did not return lands here, so callers get an exception
        // instead of a null set.
        if (!classToRelevantLabels.containsKey(entityClass))
        {
            throw new IllegalArgumentException(String.format("Unknown given entity class %s", entityClass));
        }

        return classToRelevantLabels.get(entityClass);
    }

    @Override
    public String getRelevantLabelsAsString(@NotNull final Class<? extends Entity> entityClass)
    {
        Set<String> indexedLabels = getRelevantLabelsForClass(entityClass);
        // For example, a label set holding Entity and Rule yields "Entity:Rule" or "Rule:Entity".
        // The order follows the set's iteration order, not the class hierarchy.
        return Joiner.on(LABELS_SEPARATOR).join(indexedLabels);
    }

    @PostConstruct
    private Map<Class<? extends Entity>, Set<String>> initializeClassToRelevantLabelsMap()
    {
        // Only the classes this scan returns get entries, and each one's labels are computed once
        // and reused by every later lookup.
        final Set<Class<? extends Entity>> entityList = REFLECTIONS.getSubTypesOf(Entity.class);
        for (Class<? extends Entity> entityClass : entityList)
        {
            Set<String> labels = findRelevantLabelsForClass(entityClass);
            classToRelevantLabels.put(entityClass, labels);
        }

        return classToRelevantLabels;
    }

    private static Set<String> findRelevantLabelsForClass(final Class<? extends Entity> entityClass)
    {
        Set<Class<?>> labelClasses = findRelevantLabelClasses(entityClass);
        // Simple names drop the package, so two label classes with the same simple name collapse
        // into a single label.
        return labelClasses.stream().map(Class::getSimpleName).collect(Collectors.toSet());
    }

    private static Set<Class<?>> findRelevantLabelClasses(final Class<? extends Entity> entityClass)
    {
        // matches classes with at least one indexed field (via neo4j's `@Index`)
        Predicate<Class<?>> withIndexAnnotatedField = //
                clazz -> !ReflectionUtils.getFields(clazz, ReflectionUtils.withAnnotation(Index.class)).isEmpty();

        // matches classes with the `@NodeEntity` neo4j's annotation
        Predicate<Class<?>> withNodeEntityAnnotation = //
                clazz -> !ReflectionUtils.getAnnotations(clazz, annotation -> //
                {
                    // Compares the annotation type directly, so an annotation that is itself only
                    // meta-annotated with @NodeEntity does not match.
                    return annotation.annotationType().equals(NodeEntity.class);
                }).isEmpty();

        // supertypes matching both predicates, plus the class itself
        Set<Class<?>> relevantClasses = ReflectionUtils.getAllSuperTypes(entityClass,
                withNodeEntityAnnotation, withIndexAnnotatedField);
        // Added unconditionally, so every label set contains at least the entity's own name, even
        // if it lacks both annotations.
        relevantClasses.add(entityClass);

        return relevantClasses;
    }
}
