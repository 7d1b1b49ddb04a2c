/*
 * Flattens nested value objects that were added to or removed from an entity into flat lists of
 * value updates and reference updates, keyed by indexed, dotted field names.
 * processNestedEntityReferences takes each reference's index from the caller's PropertyToIndexMap.
 * extractChangesFromNestedEntity then walks the object's public getters by reflection, recursing
 * into nested objects and collections of them. Property names come from @JsonProperty on the
 * getter or on the declared field, else from the getter name, and a fixed set of bookkeeping
 * properties is skipped. Results from every level are merged into one NestedEntityChanges.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.value;

import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffUtil;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.references.ValueObjectReferenceUpdate;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.diff.ReferenceUpdate;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.javers.common.reflection.ReflectionUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class NestedEntityChangesProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(NestedEntityChangesProcessor.class);

    /**
     * JSON property names dropped at every nesting level, so they never appear as value or
     * reference updates.
     */
    private static final List<String> PROPERTIES_TO_IGNORE = ImmutableList.of(
            "nodeId",
            "type",
            "orderIndex",
            "concreteType"
    );

    /**
     * Prefixes stripped to derive a property name; ImmutableSet keeps insertion order, so "get" is
     * tried before "is".
     */
    private static final Set<String> GETTER_PREFIX_SUPPORTED = ImmutableSet.of(
            "get",
            "is");

    /**
     * Mutable accumulator for one extraction pass; a child's lists are appended to its parent's,
     * so entries follow getter traversal order.
     */
    public static class NestedEntityChanges {
        public final List<ValueUpdate> values = new LinkedList<>();
        public final List<ReferenceUpdate> references = new LinkedList<>();

        /**
         * Appends rather than replaces, keeping entries already collected ahead of the child's.
         */
        private void add(NestedEntityChanges changes) {
            values.addAll(changes.values);
            references.addAll(changes.references);
        }
    }

    public NestedEntityChangesProcessor() {

    }

    /**
     * Each update's valueObject must be a NestedEntity, or the cast throws ClassCastException. The
     * additions flag reaches every value update unchanged. fieldNameToIndex is mutated, so a map
     * shared across calls continues a field's numbering instead of restarting at zero.
     */
    public NestedEntityChanges processNestedEntityReferences(
            Iterable<ValueObjectReferenceUpdate> references,
            boolean additions,
            PropertyToIndexMap fieldNameToIndex) {
        NestedEntityChanges result = new NestedEntityChanges();

        for (ValueObjectReferenceUpdate referenceUpdate : references) {
            NestedEntity nestedEntity = (NestedEntity) referenceUpdate.valueObject;

            // The index is read before extraction and incremented only afterwards, so two updates
            // for field "rules" get indices 0 and then 1.
            int currentIndex = fieldNameToIndex.getCurrentIndexForProperty(referenceUpdate.fieldName);
            String fieldNameComposed = EntityDiffUtil.composeFieldName(currentIndex, referenceUpdate.fieldName);
            NestedEntityChanges nestedEntityChanges = extractChangesFromNestedEntity(
                    fieldNameComposed,
                    nestedEntity,
                    additions);
            result.add(nestedEntityChanges);

            fieldNameToIndex.incrementPropIndex(referenceUpdate.fieldName);
        }

        return result;
    }

    /**
     * Recursive worker: fieldNameParent is the already indexed path of this object, and each
     * property path built here extends it by one segment.
     */
    private static NestedEntityChanges extractChangesFromNestedEntity(String fieldNameParent, NestedEntity nestedEntity, boolean considerAdditions) {
        List<Method> getters = getAllGetters(nestedEntity);

        NestedEntityChanges result = new NestedEntityChanges();

        for (Method getter : getters) {
            try {
                String propertyNameInJson = convertToJsonProperty(nestedEntity.getClass(), getter);

                if (PROPERTIES_TO_IGNORE.contains(propertyNameInJson)) {
                    continue;
                }

                // With parent "a" and property "port" this yields "a.port"; deeper levels keep
                // appending segments the same way.
                String fieldNameComposed = Joiner.on(".").join(fieldNameParent, propertyNameInJson);
                Object value = getter.invoke(nestedEntity);

                // NestedEntity is tested before ConfigEntity, so an object that is both is
                // flattened rather than reported as a reference.
                if (value instanceof NestedEntity) {
                    NestedEntityChanges childChanges = extractChangesFromNestedEntity(
                            fieldNameComposed,
                            (NestedEntity) value,
                            considerAdditions);
                    result.add(childChanges);
                } else if (value instanceof ConfigEntity) {
                    // Referenced entities are recorded by name and kind and are not expanded
                    // further.
                    result.references.add(asReferenceUpdate(fieldNameComposed, (ConfigEntity) value));
                } else if (ValueChangesUtil.isPrimitiveValue(value)) {
                    result.values.add(ValueChangesUtil.asValueUpdate(considerAdditions, fieldNameComposed, String.valueOf(value)));
                } else if (value instanceof Collection) {
                    // Only NestedEntity elements advance this counter, so in [nested, config,
                    // nested] the nested elements get indices 0 and 1. Elements of any other type
                    // are skipped.
                    int currentIndex = 0;
                    for (Object childEntity : (Collection) value) {
                        if (childEntity instanceof NestedEntity) {
                            String childFieldName = EntityDiffUtil.composeFieldName(currentIndex, fieldNameComposed);
                            NestedEntityChanges childChanges = extractChangesFromNestedEntity(
                                    childFieldName,
                                    (NestedEntity) childEntity,
                                    considerAdditions);
                            result.add(childChanges);
                            currentIndex++;
                        } else if (childEntity instanceof ConfigEntity) {
                            // References found in a collection carry the collection's path without
                            // an element index.
                            result.references.add(asReferenceUpdate(fieldNameComposed, (ConfigEntity) childEntity));
                        }
                    }
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                // The failing getter is logged and skipped; the remaining getters still run and
                // the partial result is kept.
                LOGGER.info(String.format("Unable to get value from getter: %s.%s", fieldNameParent, getter.getName()), e);
            }
        }

        return result;
    }

    private static ReferenceUpdate asReferenceUpdate(String fieldNameComposed, ConfigEntity value) {
        String configEntityName = EntityDiffUtil.getNameOrNull(value);
        return new ReferenceUpdate(fieldNameComposed, configEntityName, value.getKind());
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
     * For "getFooBar" the prefix length is 3, giving "f" + "ooBar" = "fooBar"; "isEnabled" gives
     * "enabled".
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

    private static int calculatePropertyIndex(String methodName) {
        for (String getterPrefix : GETTER_PREFIX_SUPPORTED) {
            if (methodName.startsWith(getterPrefix)) {
                return getterPrefix.length();
            }
        }
        // With no supported prefix the whole method name is used, with its first letter
        // lowercased.
        return 0;
    }

    @Nullable
    private static JsonProperty tryFindFieldAnnotation(Class<?> clazz, String fieldName) {
        try {
            // A missing field yields null, which tells the caller to use the derived name as is.
            Field field = clazz.getDeclaredField(fieldName);
            return field.getAnnotation(JsonProperty.class);
        } catch (NoSuchFieldException ignored) {
            return null;
        }
    }

    /**
     * Class.getMethods returns public methods, inherited ones included, in no particular order, so
     * the order of the produced updates is not fixed. ReflectionUtil.isGetter decides which
     * methods count.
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
