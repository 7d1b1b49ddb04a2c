/*
 * Computes, when the class is initialized, two static maps using the model reflections scan from
 * ReflectionsProvider. One map covers each Entity subtype and the other each CustomRelation
 * subtype. Each class maps to the set of its fields whose type is assignable to Entity or to
 * Collection. The public getters return these maps directly, so every caller shares the same
 * mutable HashMap instances.
 */
package com.cisco.ngfw.onbox.backend.services.util;

import com.cisco.ngfw.onbox.models.CustomRelation;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.utils.ReflectionsProvider;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.reflections.ReflectionUtils;

public class PendingChangesReflectionsHelper {
    /**
     * Both maps are built once, in declaration order, during static initialization, so the
     * classpath scan runs on first use of this class.
     */
    private static final Map<Class<? extends Entity>, Set<Field>> ENTITY_TO_ENTITY_REFERENCE_FIELDS = composeEntityToReferencesMap();

    private static final Map<Class<? extends CustomRelation>, Set<Field>> ENTITY_RELATIONSHIP_TO_ENTITY_REFERENCE_FIELDS = composeEntityRelationshipToReferencesMap();

    private PendingChangesReflectionsHelper() {}

    /**
     * Returns the backing HashMap itself; any change a caller makes is seen by all other callers.
     */
    public static Map<Class<? extends Entity>, Set<Field>> getEntityClassToEntityReferencesMap() {
        return ENTITY_TO_ENTITY_REFERENCE_FIELDS;
    }

    public static Map<Class<? extends CustomRelation>, Set<Field>> getRelationshipClassToEntityReferencesMap() {
        return ENTITY_RELATIONSHIP_TO_ENTITY_REFERENCE_FIELDS;
    }

    private static Map<Class<? extends Entity>, Set<Field>> composeEntityToReferencesMap() {
        // getSubTypesOf returns the scanned subtypes of Entity, and each one becomes a key.
        final Set<Class<? extends Entity>> entities = ReflectionsProvider.getModelsReflections().getSubTypesOf(Entity.class);
        final Map<Class<? extends Entity>, Set<Field>> result = new HashMap<>();

        for (Class<? extends Entity> topLevelClass : entities) {
            final Set<Field> referencesFields = getEntityRelatedFields(topLevelClass);
            result.put(topLevelClass, referencesFields);
        }

        return result;
    }

    private static Map<Class<? extends CustomRelation>, Set<Field>> composeEntityRelationshipToReferencesMap() {
        // Same construction as the entity map, but over CustomRelation subtypes.
        final Set<Class<? extends CustomRelation>> relationshipEntities = ReflectionsProvider.getModelsReflections().getSubTypesOf(CustomRelation.class);
        final Map<Class<? extends CustomRelation>, Set<Field>> result = new HashMap<>();

        for (Class<? extends CustomRelation> topLevelClass : relationshipEntities) {
            final Set<Field> referencesFields = getEntityRelatedFields(topLevelClass);

            result.put(topLevelClass, referencesFields);
        }

        return result;
    }

    /**
     * ReflectionUtils.getAllFields walks the class and its supertypes. Any Collection field
     * qualifies regardless of element type, so a List<String> field is included. A Map field is
     * not, because Map is not a Collection.
     */
    private static Set<Field> getEntityRelatedFields(Class<?> topLevelClass) {
        final Predicate<Field> predicateReference = ReflectionUtils.withTypeAssignableTo(Entity.class);
        final Predicate<Field> predicateCollection = ReflectionUtils.withTypeAssignableTo(Collection.class);
        return ReflectionUtils.getAllFields(topLevelClass, Predicates.or(predicateCollection, predicateReference));
    }

}
