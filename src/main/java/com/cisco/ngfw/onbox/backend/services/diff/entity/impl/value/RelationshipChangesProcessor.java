/*
 * Flattens added or removed relationship objects into value updates keyed by an indexed field name
 * plus a dotted property name. processRelationshipReferences numbers each relation through the
 * caller's PropertyToIndexMap. extractChangesFromRelationship then reads the relation's public
 * getters by reflection, resolving JSON names the same way as nested-entity extraction. Only
 * primitive values are reported; nested objects, collections and references are not followed, so
 * the references list stays empty. Intrusion rule relations also get the rule's message next to
 * their rule state.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.value;

import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffUtil;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.references.ValueObjectReferenceUpdate;
import com.cisco.ngfw.onbox.models.CustomRelation;
import com.cisco.ngfw.onbox.models.diff.ReferenceUpdate;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;
import com.cisco.ngfw.onbox.models.sru.relations.IntrusionRuleRelation;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.javers.common.reflection.ReflectionUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RelationshipChangesProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(RelationshipChangesProcessor.class);
    /**
     * Skipped for every relation; "objId" is skipped here as well.
     */
    private static final List<String> PROPERTIES_TO_IGNORE = ImmutableList.of(
            "nodeId",
            "type",
            "objId"
    );

    private static final Set<String> GETTER_PREFIX_SUPPORTED = ImmutableSet.of(
            "get",
            "is");

    /**
     * Accumulator; this class only merges references and never adds to them.
     */
    public static class RelationshipChanges {
        public final List<ValueUpdate> values = new LinkedList<>();
        public final List<ReferenceUpdate> references = new LinkedList<>();

        private void add(RelationshipChanges changes) {
            values.addAll(changes.values);
            references.addAll(changes.references);
        }
    }

    public RelationshipChangesProcessor() {

    }

    /**
     * Each valueObject must be a CustomRelation, or the cast throws. The index is read before and
     * incremented after each relation, so relations under one field are numbered in order across
     * calls that share the map.
     */
    public RelationshipChanges processRelationshipReferences(
            Iterable<ValueObjectReferenceUpdate> references,
            boolean additions,
            PropertyToIndexMap fieldNameToIndex) {
        RelationshipChanges result = new RelationshipChanges();

        for (ValueObjectReferenceUpdate referenceUpdate : references) {
            CustomRelation relation = (CustomRelation) referenceUpdate.valueObject;

            int currentIndex = fieldNameToIndex.getCurrentIndexForProperty(referenceUpdate.fieldName);
            String fieldNameComposed = EntityDiffUtil.composeFieldName(currentIndex, referenceUpdate.fieldName);
            RelationshipChanges relationshipChanges = extractChangesFromRelationship(
                    fieldNameComposed,
                    relation,
                    additions);
            result.add(relationshipChanges);

            fieldNameToIndex.incrementPropIndex(referenceUpdate.fieldName);
        }

        return result;
    }

    /**
     * Reads one level only: getter values that are not primitive are dropped without a log entry.
     */
    private static RelationshipChanges extractChangesFromRelationship(String fieldNameParent, CustomRelation relation, boolean considerAdditions) {
        List<Method> getters = getAllGetters(relation);

        RelationshipChanges result = new RelationshipChanges();

        for (Method getter : getters) {
            try {
                String propertyNameInJson = convertToJsonProperty(relation.getClass(), getter);

                if (PROPERTIES_TO_IGNORE.contains(propertyNameInJson)) {
                    continue;
                }

                String fieldNameComposed = Joiner.on(".").join(fieldNameParent, propertyNameInJson);
                Object value = getter.invoke(relation);

                if (ValueChangesUtil.isPrimitiveValue(value)) {
                    // For an IntrusionRuleRelation the rule message is added as "P.message" just
                    // before "P.ruleState" (parent "P"), even though message is not a getter of
                    // the relation. getRule() must be non-null, since a NullPointerException here
                    // falls outside the catch below.
                    if (IntrusionRuleRelation.class.isInstance(relation) && propertyNameInJson.equals("ruleState")) {
                        IntrusionRuleRelation intrusionRuleRelation = (IntrusionRuleRelation) (Object) relation;
                        String messageField = Joiner.on(".").join(fieldNameParent, "message");
                        result.values.add(ValueChangesUtil.asValueUpdate(considerAdditions, messageField, String.valueOf(intrusionRuleRelation.getRule().getMsg())));
                    }
                    result.values.add(ValueChangesUtil.asValueUpdate(considerAdditions, fieldNameComposed, String.valueOf(value)));
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                // Only reflective failures are caught; the getter is logged and skipped, and the
                // loop continues with the rest.
                LOGGER.info(String.format("Unable to get value from getter: %s.%s", fieldNameParent, getter.getName()), e);
            }
        }

        return result;
    }


    private static String convertToJsonProperty(Class<?> clazz, Method getter) {
        JsonProperty methodAnnotation = getter.getAnnotation(JsonProperty.class);
        if (methodAnnotation != null) {
            return methodAnnotation.value();
        }

        String fieldName = getFieldNameFromGetter(getter);

        JsonProperty fieldAnnotation = tryFindFieldAnnotation(clazz, fieldName);
        if (fieldAnnotation != null) {
            return fieldAnnotation.value();
        } else {
            return fieldName;
        }
    }

    /**
     * "getRuleState" gives "ruleState", which lets the ruleState check above match without any
     * annotation.
     */
    private static String getFieldNameFromGetter(Method getter) {
        String methodName = getter.getName();
        int indexOfProperty = calculatePropertyIndex(methodName);

        String fieldName = Joiner.on("").join(
                methodName.substring(indexOfProperty, indexOfProperty + 1).toLowerCase(),
                methodName.substring(indexOfProperty + 1)
        );
        return fieldName;
    }

    /**
     * Prefixes are tried in ImmutableSet insertion order; names with neither prefix start at index
     * 0.
     */
    private static int calculatePropertyIndex(String methodName) {
        for (String getterPrefix : GETTER_PREFIX_SUPPORTED) {
            if (methodName.startsWith(getterPrefix)) {
                return getterPrefix.length();
            }
        }
        return 0;
    }

    @Nullable
    private static JsonProperty tryFindFieldAnnotation(Class<?> clazz, String fieldName) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            return field.getAnnotation(JsonProperty.class);
        } catch (NoSuchFieldException ignored) {
            return null;
        }
    }

    /**
     * Getter order follows Class.getMethods, which has no defined order, so the order of values
     * within one relation is not guaranteed.
     */
    private static List<Method> getAllGetters(Object refEntityValue) {
        Class<?> entityClass = refEntityValue.getClass();
        Method[] methods = entityClass.getMethods();

        List<Method> getters = new LinkedList<>();
        for (Method method : methods) {
            if (ReflectionUtil.isGetter(method)) {
                getters.add(method);
            }
        }
        return getters;
    }
}
