/*
 * Computes the difference between two versions of a model entity with a single Javers instance
 * that is configured once, when the class loads. Configuration scans the model classes.
 * ConfigEntity and ManagementEntity subclasses become Javers entities, and NestedEntity subclasses
 * become value objects. Each class gets a list of ignored properties, built from fixed bookkeeping
 * names plus the fields and getters annotated with JsonIgnore. findDiff then compares the two
 * objects. When either object lacks a UUID, both temporarily get the same one so that Javers
 * treats them as one entity.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl;

import com.cisco.ngfw.onbox.backend.services.diff.PendingChangesAnalyserImpl;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.sru.relations.IntrusionRuleRelation;
import com.cisco.ngfw.utils.ReflectionsProvider;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.javers.core.Javers;
import org.javers.core.JaversBuilder;
import org.javers.core.NgfwJaversBuilder;
import org.javers.core.diff.Diff;
import org.javers.core.metamodel.clazz.EntityDefinition;
import org.javers.core.metamodel.clazz.EntityDefinitionBuilder;
import org.javers.core.metamodel.clazz.ValueObjectDefinition;
import org.javers.core.metamodel.clazz.ValueObjectDefinitionBuilder;
import org.springframework.stereotype.Component;

/**
 * Analyser which is based on Javers library to calculate diff between two entities
 */
@Component
public class JaversDiffAnalyser {

    private static final String DUPLICATE_STRING_LITERAL_INSPECTION = "DuplicateStringLiteralInspection";

    /**
     * Bookkeeping properties ignored for every ConfigEntity subclass, so changes to them never
     * show up as configuration changes.
     */
    @SuppressWarnings(DUPLICATE_STRING_LITERAL_INSPECTION)
    private static final String[] PROPERTIES_IGNORED_CONFIG_ENTITY = {"objectState", "rootNodeId", "version",
            "nodeId", "predecessor", "concreteType", "indexString"};

    @SuppressWarnings(DUPLICATE_STRING_LITERAL_INSPECTION)
    private static final String[] PROPERTIES_IGNORED_MANAGEMENT_ENTITY = {"version"};

    /**
     * Ignored in addition to the config-entity list, and only for classes assignable to
     * ContainerObject.
     */
    @SuppressWarnings(DUPLICATE_STRING_LITERAL_INSPECTION)
    private static final String[] PROPERTIES_IGNORED_CONTAINER_ENTITY = {"containedHeadUuid", "containedTailUuid",
            "containedCount", "concreteType"};

    /**
     * Ignored for NestedEntity value objects, along with each class's own JsonIgnore fields and
     * getters.
     */
    @SuppressWarnings(DUPLICATE_STRING_LITERAL_INSPECTION)
    private static final String[] PROPERTIES_IGNORED_NESTED_ENTITY = {"nodeId", "orderIndex", "concreteType"};

    /**
     * Getter names skipped when JsonIgnore getters are turned into property names, so these
     * getters never add an entry to any ignored-property list.
     */
    @SuppressWarnings(DUPLICATE_STRING_LITERAL_INSPECTION)
    private static final String[] IGNORED_GETTERS_MARKED_WITH_JSON_IGNORE = {
            "getEoType", "getRootNodeId", "isDeploymentInProgress", "getNameForDeploymentStatus",
            "getRuleSignatureMap", "getTypeUuidToNameMap", "isEmpty", "getAccessRuleIdToUuidMap",
            "getSSLRuleIdToUuidMap", "getTunnelRuleIdToUuidMap", "getRevisionToUuidMap", "getRuleSignature",
            "getSRUIntrusionPolicy", "getTrunkAllowedVlanIds", "getOverriddenRules", "getJobHistoryEntityClass"};

    /**
     * Built once during class initialization and shared by every call of findDiff, so the model
     * scan in createJaversWithSettings runs only once.
     */
    private static final Javers JAVERS = createJaversWithSettings();

    /**
     * Returns the Javers diff of the two entities. If either UUID is null, both arguments are
     * changed while the comparison runs, and after a successful comparison each gets back its own
     * UUID. For example, original null and updated "u1" are both set to one random UUID, compared,
     * then restored to null and "u1". Any runtime failure inside Javers is rethrown as an
     * ApplicationException with the GENERAL.unknownError key.
     */
    @SuppressWarnings(DUPLICATE_STRING_LITERAL_INSPECTION)
    public Diff findDiff(IdEntity originalEntity, IdEntity updatedEntity) {
        // Saved before the fake-UUID step overwrites them.
        String originalUuid = originalEntity.getUuid();
        String updatedUuid = updatedEntity.getUuid();
        boolean fakeUuidGenerated = generateFakeUuidForEntitiesIfNeeded(originalEntity, updatedEntity);
        Diff entityDiff;

        try {
            entityDiff = JAVERS.compare(originalEntity, updatedEntity);
        } catch (RuntimeException e) {
            throw new ApplicationException("GENERAL.unknownError", e);
        }

        // Restores the saved values, null ones included, so callers get their entities back with
        // the identities they passed in.
        if (fakeUuidGenerated) {
            retractFakeUuidSpecified(originalEntity, updatedEntity);
            originalEntity.setUuid(originalUuid);
            updatedEntity.setUuid(updatedUuid);
        }

        return entityDiff;
    }

    private static void retractFakeUuidSpecified(IdEntity originalEntity, IdEntity updatedEntity) {
        originalEntity.setUuid(null);
        updatedEntity.setUuid(null);
    }

    // Javers require an uuid to be specified, however the analyser is whereby entities which are not
    // supposed to be created yet
    private static boolean generateFakeUuidForEntitiesIfNeeded(IdEntity originalEntity, IdEntity updatedEntity) {
        // Nothing to do when both UUIDs are set; a single missing UUID is enough to overwrite
        // both.
        if (originalEntity.getUuid() != null && updatedEntity.getUuid() != null) {
            return false;
        }

        // Javers identifies entities by their id, so both sides get this one value and are
        // compared as two states of the same entity.
        String uuidGenerated = UUID.randomUUID().toString();

        originalEntity.setUuid(uuidGenerated);
        updatedEntity.setUuid(uuidGenerated);

        return true;
    }

    /**
     * All registration has to happen on the builder before build(), because the built instance is
     * the one findDiff uses; entities are registered first, then value objects.
     */
    private static Javers createJaversWithSettings() {
        JaversBuilder javers = new NgfwJaversBuilder();

        registerEntities(javers);
        registerValueObjects(javers);

        return javers.build();
    }

    // There is no such thing as NestedEntity in Javers, they can be considered as value objects only:
    // changes in that fields are handled as updates of corresponding value object itself.
    private static void registerValueObjects(JaversBuilder javers) {
        // Every NestedEntity subtype found by the model scan, minus the classes listed in
        // PendingChangesAnalyserImpl.IGNORED_CLASSES.
        Set<Class<? extends NestedEntity>> nestedEntityClasses =
                ReflectionsProvider.getModelsReflections().getSubTypesOf(NestedEntity.class).stream()
                        .filter(c -> !PendingChangesAnalyserImpl.IGNORED_CLASSES.contains(c))
                        .collect(Collectors.toSet());

        for (Class<? extends NestedEntity> nestedClass : nestedEntityClasses) {
            String[] fieldsMarkedWithJsonIgnore = getFieldsMarkedWithJsonIgnore(nestedClass);
            String[] fieldsByGetterMethodsMarkedWithJsonIgnore =
                    getCorrespondingFieldsByMethodsMarkedWithJsonIgnore(nestedClass);

            ValueObjectDefinition entityDefinition = ValueObjectDefinitionBuilder.valueObjectDefinition(nestedClass)

                    // We should ignore system managed fields since they do not have any impact
                    // on config changes:
                    .withIgnoredProperties(mergeArrays(PROPERTIES_IGNORED_NESTED_ENTITY,
                            fieldsMarkedWithJsonIgnore,
                            fieldsByGetterMethodsMarkedWithJsonIgnore))
                    .build();

            javers.registerValueObject(entityDefinition);
        }

        // A bit hacky solution - register manually explicit value objects, which
        // cannot be resolved automatically
        javers.registerValueObject(IntrusionRuleRelation.class);
    }

    @SuppressWarnings(DUPLICATE_STRING_LITERAL_INSPECTION)
    private static void registerEntities(JaversBuilder javers) {
        // Every ConfigEntity subtype from the model scan, minus the same excluded classes as the
        // value-object pass.
        Set<Class<? extends ConfigEntity>> configEntities =
                ReflectionsProvider.getModelsReflections().getSubTypesOf(ConfigEntity.class).stream()
                        .filter(c -> !PendingChangesAnalyserImpl.IGNORED_CLASSES.contains(c))
                        .collect(Collectors.toSet());

        for (Class<? extends ConfigEntity> entityClass : configEntities) {
            EntityDefinitionBuilder builder = EntityDefinitionBuilder.entityDefinition(entityClass);
            String[] fieldsMarkedWithJsonIgnore = getFieldsMarkedWithJsonIgnore(entityClass);
            String[] fieldsByGetterMethodsMarkedWithJsonIgnore =
                    getCorrespondingFieldsByMethodsMarkedWithJsonIgnore(entityClass);

            // We do not consider properties marked with @JsonIgnore as configurable
            if (ContainerObject.class.isAssignableFrom(entityClass)) {
                // Container classes ignore both bookkeeping lists, for example containedCount as
                // well as version.
                builder.withIgnoredProperties(
                        mergeArrays(PROPERTIES_IGNORED_CONFIG_ENTITY,
                                PROPERTIES_IGNORED_CONTAINER_ENTITY,
                                fieldsMarkedWithJsonIgnore,
                                fieldsByGetterMethodsMarkedWithJsonIgnore)
                );
            } else {
                builder.withIgnoredProperties(
                        mergeArrays(PROPERTIES_IGNORED_CONFIG_ENTITY,
                                fieldsMarkedWithJsonIgnore,
                                fieldsByGetterMethodsMarkedWithJsonIgnore)
                );
            }

            EntityDefinition entityDefinition = builder.build();
            javers.registerEntity(entityDefinition);
        }

        // Management entities ignore only version plus their own JsonIgnore members; the config
        // and container lists are not applied to them.
        Set<Class<? extends ManagementEntity>> managementEntities =
                ReflectionsProvider.getModelsReflections().getSubTypesOf(ManagementEntity.class).stream()
                        .filter(c -> !PendingChangesAnalyserImpl.IGNORED_CLASSES.contains(c))
                        .collect(Collectors.toSet());

        for (Class<? extends ManagementEntity> entityClass : managementEntities) {
            String[] fieldsMarkedWithJsonIgnore = getFieldsMarkedWithJsonIgnore(entityClass);
            String[] fieldsByGetterMethodsMarkedWithJsonIgnore =
                    getCorrespondingFieldsByMethodsMarkedWithJsonIgnore(entityClass);

            EntityDefinition entityDefinition = EntityDefinitionBuilder.entityDefinition(entityClass)
                    .withIgnoredProperties(
                            mergeArrays(PROPERTIES_IGNORED_MANAGEMENT_ENTITY,
                                    fieldsMarkedWithJsonIgnore,
                                    fieldsByGetterMethodsMarkedWithJsonIgnore)
                    )
                    .build();

            javers.registerEntity(entityDefinition);
        }
    }

    /**
     * Returns bare field names. FieldUtils also searches superclasses, so inherited JsonIgnore
     * fields are included.
     */
    private static String[] getFieldsMarkedWithJsonIgnore(Class<?> entityClass) {
        return FieldUtils.getFieldsListWithAnnotation(entityClass, JsonIgnore.class).stream()
                .map(Field::getName)
                .toArray(String[]::new);
    }

    /**
     * Maps each JsonIgnore method to the property name Javers would use: getFooBar becomes fooBar
     * and isActive becomes active. Methods starting with neither prefix map to an empty string,
     * which the final filter drops. Methods listed in IGNORED_GETTERS_MARKED_WITH_JSON_IGNORE are
     * removed before the mapping.
     */
    private static String[] getCorrespondingFieldsByMethodsMarkedWithJsonIgnore(Class<?> entityClass) {
        return MethodUtils.getMethodsListWithAnnotation(entityClass, JsonIgnore.class).stream()
                .filter(method -> !ArrayUtils.contains(IGNORED_GETTERS_MARKED_WITH_JSON_IGNORE, method.getName()))
                .map(method -> {
                    String methodName = method.getName();
                    if (methodName.startsWith("get")) {
                        return Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
                    } else if (methodName.startsWith("is")) {
                        return Character.toLowerCase(methodName.charAt(2)) + methodName.substring(3);
                    } else {
                        return "";
                    }
                })
                .filter(s -> !s.isEmpty())
                .toArray(String[]::new);
    }

    /**
     * Concatenates the arrays into a list without duplicates. Collecting through a Set collapses
     * repeats such as concreteType, which appears in both the config and container lists, and
     * leaves the order unspecified.
     */
    private static List<String> mergeArrays(String[]... arrays) {
        return new ArrayList<>(Stream.of(arrays)
                .filter(array -> array.length > 0)
                .flatMap(Stream::of)
                .collect(Collectors.toSet()));
    }
}
