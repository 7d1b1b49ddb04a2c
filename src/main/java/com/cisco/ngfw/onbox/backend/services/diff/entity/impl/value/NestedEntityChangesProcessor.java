/*
 * Flattens value objects taken from reference updates into per-property value updates and entity
 * references. Each top-level object gets an indexed name from a shared PropertyToIndexMap. Its
 * public getters are then read by reflection, and each JSON property name is appended to that name
 * with a dot. Nested objects, including those inside collections, are walked recursively.
 * Configuration entities become ReferenceUpdates, and primitive values become ValueUpdates whose
 * side depends on the additions flag.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.value;

import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffUtil;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.references.ValueObjectReferenceUpdate;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.diff.ReferenceUpdate;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;
import com.cisco.ngfw.onbox.utils.IdEntityUtils;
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
     * JSON property names skipped at every nesting level, compared after the annotation lookup.
     */
    private static final List<String> PROPERTIES_TO_IGNORE = ImmutableList.of(
            "nodeId", "type", "orderIndex", "concreteType"
    );
    private static final Set<String> GETTER_PREFIX_SUPPORTED = ImmutableSet.of(
            "get",
            "is"
    );

    /**
     * Each valueObject must be a NestedEntity, or the cast throws ClassCastException. The index is
     * read before processing and bumped afterwards, so references sharing a field name get
     * consecutive indices, and the map's state carries over to later calls that pass the same map.
     */
    public NestedEntityChanges processNestedEntityReferences(Iterable<ValueObjectReferenceUpdate> references,
                                                             boolean additions,
                                                             PropertyToIndexMap fieldNameToIndex) {
        NestedEntityChanges result = new NestedEntityChanges();
        for (ValueObjectReferenceUpdate referenceUpdate : references) {
            NestedEntity nestedEntity = (NestedEntity) referenceUpdate.valueObject;
            int currentIndex = fieldNameToIndex.getCurrentIndexForProperty(referenceUpdate.fieldName);
            String fieldNameComposed = EntityDiffUtil.composeFieldName(currentIndex, referenceUpdate.fieldName);

            NestedEntityChanges nestedEntityChanges = extractChangesFromNestedEntity(fieldNameComposed, nestedEntity,
                    additions);

            result.add(nestedEntityChanges);

            fieldNameToIndex.incrementPropIndex(referenceUpdate.fieldName);
        }

        return result;
    }

    /**
     * Returns the changes for one object and everything below it. Values that fit none of the four
     * branches add nothing. A getter that throws or cannot be accessed is logged at info level and
     * skipped, and the remaining properties are still read.
     */
    private static NestedEntityChanges extractChangesFromNestedEntity(String fieldNameParent,
                                                                      NestedEntity nestedEntity,
                                                                      boolean considerAdditions) {
        List<Method> getters = getAllGetters(nestedEntity);
        NestedEntityChanges result = new NestedEntityChanges();

        for (Method getter : getters) {
            try {
                String propertyNameInJson = convertToJsonProperty(nestedEntity.getClass(), getter);
                if (PROPERTIES_TO_IGNORE.contains(propertyNameInJson)) {
                    continue;
                }
                String fieldNameComposed = Joiner.on(".").join(fieldNameParent, propertyNameInJson);
                Object value = getter.invoke(nestedEntity);

                if (value instanceof NestedEntity) {
                    NestedEntityChanges childChanges = extractChangesFromNestedEntity(fieldNameComposed, (NestedEntity) value, considerAdditions);
                    result.add(childChanges);
                } else if (value instanceof ConfigEntity) {
                    result.references.add(asReferenceUpdate(fieldNameComposed, (ConfigEntity) value));
                } else if (ValueChangesUtil.isPrimitiveValue(value)) {
                    result.values.add(ValueChangesUtil.asValueUpdate(considerAdditions, fieldNameComposed, String.valueOf(value)));
                } else if (value instanceof Collection) {
                    // Only nested-entity elements use an index. In a list of [config, nested,
                    // nested], the nested elements get indices 0 and 1, configuration entities are
                    // reported under the collection's name with no index, and other element types
                    // are ignored.
                    int currentIndex = 0;
                    for (Object childEntity : (Collection) value) {
                        if (childEntity instanceof NestedEntity) {
                            String childFieldName = EntityDiffUtil.composeFieldName(currentIndex, fieldNameComposed);
                            NestedEntityChanges childChanges = extractChangesFromNestedEntity(childFieldName, (NestedEntity) childEntity, considerAdditions);
                            result.add(childChanges);
                            currentIndex++;
                        } else if (childEntity instanceof ConfigEntity) {
                            result.references.add(asReferenceUpdate(fieldNameComposed, (ConfigEntity) childEntity));
                        }
                    }
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                LOGGER.info(String.format("Unable to get value from getter: %s.%s", fieldNameParent, getter.getName()), e);
            }
        }
        return result;
    }

    private static ReferenceUpdate asReferenceUpdate(String fieldNameComposed, ConfigEntity value) {
        String configEntityName = IdEntityUtils.getNameOrNull(value);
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
        }

        return fieldName;
    }

    /**
     * Removes the prefix and lowercases the next character: "getIpAddress" gives "ipAddress",
     * "isEnabled" gives "enabled", and a name without a supported prefix only has its first letter
     * lowercased.
     */
    private static String getFieldNameFromGetter(Method getter) {
        String methodName = getter.getName();
        int indexOfProperty = calculatePropertyIndex(methodName);
        String fieldName = Joiner.on("")
                .join(methodName.substring(indexOfProperty, indexOfProperty + 1).toLowerCase(),
                        methodName.substring(indexOfProperty + 1));
        return fieldName;
    }

    /**
     * ImmutableSet keeps insertion order, so "get" is tried before "is". A result of 0 means no
     * known prefix.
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
     * Class.getMethods returns public methods, inherited ones included, in no specified order, so
     * the order of the produced updates can vary. JaVers decides which methods count as getters.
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

    /**
     * Result accumulator; add is private, but the enclosing class merges child results through it.
     */
    public static class NestedEntityChanges {
        public final List<ValueUpdate> values = new LinkedList<>();
        public final List<ReferenceUpdate> references = new LinkedList<>();

        private void add(NestedEntityChanges changes) {
            values.addAll(changes.values);
            references.addAll(changes.references);
        }
    }
}
