/*
 * Builds one shared Javers comparator that knows which model classes are identified entities and
 * which are value objects, and uses it to diff two versions of an entity. getJAVERS creates the
 * instance lazily. registerEntities and registerValueObjects scan the model subtypes, and each
 * class's ignored-property list merges the fixed name arrays below with names taken from its
 * @JsonIgnore fields and getters. findDiff compares two entities, giving both a temporary common
 * UUID when either lacks one and restoring the captured UUIDs afterwards.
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
import org.javers.core.diff.Diff;
import org.javers.core.metamodel.clazz.EntityDefinition;
import org.javers.core.metamodel.clazz.EntityDefinitionBuilder;
import org.javers.core.metamodel.clazz.ValueObjectDefinition;
import org.javers.core.metamodel.clazz.ValueObjectDefinitionBuilder;
import org.springframework.stereotype.Component;

@Component
public class JaversDiffAnalyser {

    private static final String DUPLICATE_STRING_LITERAL_INSPECTION = "DuplicateStringLiteralInspection";
    /**
     * Property names left out of every ConfigEntity comparison; registerEntities merges them into
     * the ignore list of each scanned ConfigEntity subtype, container or not.
     */
    private static final String[] PROPERTIES_IGNORED_CONFIG_ENTITY = new String[]{
            /* Attributes of Automatically created ConfigEntities */
            "objectState", "rootNodeId", "version",
            /* Attributes of NMS create requests */
            "nodeId", "predecessor",
            /* Attributes of ConfigEntity created in templates file */
            "concreteType", "indexString"};
    private static final String[] PROPERTIES_IGNORED_MANAGEMENT_ENTITY = new String[]{
            /* Attributes of Automatically created ManagementEntities */
            "version"};
    /**
     * Added on top of PROPERTIES_IGNORED_CONFIG_ENTITY only for ConfigEntity subtypes that are
     * also ContainerObject; the shared concreteType appears once after mergeArrays removes
     * duplicates.
     */
    private static final String[] PROPERTIES_IGNORED_CONTAINER_ENTITY = new String[]{
            /* Attributes of ContainerObject instances that are computed at runtime */
            "containedHeadUuid", "containedTailUuid", "containedCount",
            /* Attributes of ContainerObject instances created in templates file */
            "concreteType"};
    /**
     * Ignored on every NestedEntity subtype registered as a value object.
     */
    private static final String[] PROPERTIES_IGNORED_NESTED_ENTITY = new String[]{
            /* Attributes of NestedEntity instances created in NMS requests */
            "nodeId",
            /* Attributes of NestedEntity instances ordered into parent entity (cluster.groupNodes) */
            "orderIndex",
            /* Attributes of NestedEntity instances created in templates file: cluster.groupNodes */
            "concreteType"
    };
    private static final String[] IGNORED_GETTERS_MARKED_WITH_JSON_IGNORE = new String[]{
            "getEoType",
            /* Frontend-related attributes that need to be excluded */
            "getRootNodeId",
            "isDeploymentInProgress",
            "getNameForDeploymentStatus",
            /* Firepower Module Exclusion */
            "getRuleSignatureMap",
            /* IntrusionPolicy - Firepower-related attributes that need to be excluded */
            "getTypeUuidToNameMap",
            "isEmpty",
            "getAccessRuleIdToUuidMap",
            "getSSLRuleIdToUuidMap",
            "getTunnelRuleIdToUuidMap",
            "getRevisionToUuidMap",
            "getRuleSignature",
            "getSRUIntrusionPolicy"
    };

    /**
     * Single Javers instance shared by every instance of this component; it stays null until the
     * first getJAVERS call builds it, and volatile makes the assignment visible to threads that
     * read it outside the lock.
     */
    private static volatile Javers javers = null;

    /**
     * Returns the Javers diff of the two entities, changing their UUIDs only around the
     * comparison. Example: original has uuid a and updated has null, so both receive the same
     * random UUID and Javers reports one changed entity; afterwards original is reset to a and
     * updated back to null. A RuntimeException from Javers is rethrown as ApplicationException
     * with the GENERAL.unknownError key.
     */
    public Diff findDiff(final IdEntity originalEntity, final IdEntity updatedEntity) {
        // Captured before any fake UUID is written so the exact values, nulls included, can be put
        // back.
        final String originalUuid = originalEntity.getUuid();
        final String updatedUuid = updatedEntity.getUuid();
        final boolean fakeUuidGenerated = generateFakeUuidForEntitiesIfNeeded(originalEntity, updatedEntity);
        final Diff entityDiff;
        try {
            entityDiff = getJAVERS().compare(originalEntity, updatedEntity);
        } catch (RuntimeException e) {
            throw new ApplicationException("GENERAL.unknownError", e);
        }
        // Restores only when a fake was written; otherwise the entities were never touched.
        if (fakeUuidGenerated) {
            retractFakeUuidSpecified(originalEntity, originalUuid, updatedEntity, updatedUuid);
        }
        return entityDiff;
    }

    /**
     * Writes back the captured values, which may be null.
     */
    private static void retractFakeUuidSpecified(final IdEntity originalEntity, final String originalUuid,
                                                 final IdEntity updatedEntity, final String updatedUuid) {
        originalEntity.setUuid(originalUuid);
        updatedEntity.setUuid(updatedUuid);
    }

    // Both entities need the same UUID for the difference to be deduced as an UPDATE. Otherwise, the difference is
    // considered a CREATION of the new entity and a DELETION of the original.
    private static boolean generateFakeUuidForEntitiesIfNeeded(final IdEntity originalEntity, final IdEntity updatedEntity) {
        // Only a null on either side triggers the fake; two different non-null UUIDs are left as
        // they are. The generated value overwrites both sides, including a side that already had a
        // UUID.
        if (originalEntity.getUuid() == null || updatedEntity.getUuid() == null) {
            final String uuidGenerated = UUID.randomUUID().toString();
            originalEntity.setUuid(uuidGenerated);
            updatedEntity.setUuid(uuidGenerated);
            return true;
        }
        return false;
    }

    /**
     * Called only from getJAVERS, inside its lock.
     */
    private static Javers createJaversWithSettings() {
        final JaversBuilder javers = JaversBuilder.javers();
        registerEntities(javers);
        registerValueObjects(javers);

        return javers.build();
    }

    private static void registerValueObjects(final JaversBuilder javers) {
        final Set<Class<? extends NestedEntity>> nestedEntityClasses = ReflectionsProvider
            .getModelsReflections()
            .getSubTypesOf(NestedEntity.class)
            .stream()
            .filter(c -> !PendingChangesAnalyserImpl.IGNORED_CLASSES.contains(c))
            .collect(Collectors.toSet());
        for (final Class<? extends NestedEntity> nestedClass : nestedEntityClasses) {
            final String[] fieldsMarkedWithJsonIgnore = getFieldsMarkedWithJsonIgnore(nestedClass);
            final String[] fieldsByGetterMethodsMarkedWithJsonIgnore = getCorrespondingFieldsByMethodsMarkedWithJsonIgnore(nestedClass);
            final ValueObjectDefinition entityDefinition = ValueObjectDefinitionBuilder.valueObjectDefinition(nestedClass)
                    .withIgnoredProperties(mergeArrays(PROPERTIES_IGNORED_NESTED_ENTITY, fieldsMarkedWithJsonIgnore, fieldsByGetterMethodsMarkedWithJsonIgnore))
                    .build();
            javers.registerValueObject(entityDefinition);
        }
        // IntrusionRuleRelation is registered directly, with no ignored properties.
        javers.registerValueObject(IntrusionRuleRelation.class);
    }

    /**
     * Registers ConfigEntity and ManagementEntity subtypes, minus
     * PendingChangesAnalyserImpl.IGNORED_CLASSES, as Javers entities, which Javers tracks by
     * identity so that matching ids yield property changes.
     */
    private static void registerEntities(final JaversBuilder javers) {
        final Set<Class<? extends ConfigEntity>> configEntities = ReflectionsProvider
            .getModelsReflections()
            .getSubTypesOf(ConfigEntity.class)
            .stream()
            .filter(c -> !PendingChangesAnalyserImpl.IGNORED_CLASSES.contains(c))
            .collect(Collectors.toSet());
        for(final Class<? extends ConfigEntity> entityClass : configEntities){
            final EntityDefinitionBuilder builder = EntityDefinitionBuilder.entityDefinition(entityClass);
            final String[] fieldsMarkedWithJsonIgnore = getFieldsMarkedWithJsonIgnore(entityClass);
            final String[] fieldsByGetterMethodsMarkedWithJsonIgnore = getCorrespondingFieldsByMethodsMarkedWithJsonIgnore(entityClass);
            // ContainerObject subtypes also get the container names; e.g. a container class
            // ignores objectState, containedCount and concreteType (once), plus its own
            // @JsonIgnore names.
            if (ContainerObject.class.isAssignableFrom(entityClass)) {
                builder.withIgnoredProperties(mergeArrays(PROPERTIES_IGNORED_CONFIG_ENTITY, PROPERTIES_IGNORED_CONTAINER_ENTITY, fieldsMarkedWithJsonIgnore, fieldsByGetterMethodsMarkedWithJsonIgnore));
            } else {
                builder.withIgnoredProperties(mergeArrays(PROPERTIES_IGNORED_CONFIG_ENTITY, fieldsMarkedWithJsonIgnore, fieldsByGetterMethodsMarkedWithJsonIgnore));
            }
            final EntityDefinition entityDefinition = builder
                .build();
            javers.registerEntity(entityDefinition);
        }
        final Set<Class<? extends ManagementEntity>> managementEntities = ReflectionsProvider
            .getModelsReflections()
            .getSubTypesOf(ManagementEntity.class)
            .stream()
            .filter(c -> !PendingChangesAnalyserImpl.IGNORED_CLASSES.contains(c))
            .collect(Collectors.toSet());
        for(final Class<? extends ManagementEntity> entityClass : managementEntities){
            final String[] fieldsMarkedWithJsonIgnore = getFieldsMarkedWithJsonIgnore(entityClass);
            final String[] fieldsByGetterMethodsMarkedWithJsonIgnore = getCorrespondingFieldsByMethodsMarkedWithJsonIgnore(entityClass);
            final EntityDefinition entityDefinition = EntityDefinitionBuilder.entityDefinition(entityClass)
                .withIgnoredProperties(mergeArrays(PROPERTIES_IGNORED_MANAGEMENT_ENTITY, fieldsMarkedWithJsonIgnore, fieldsByGetterMethodsMarkedWithJsonIgnore))
                .build();
            javers.registerEntity(entityDefinition);
        }
    }

    private static String[] getFieldsMarkedWithJsonIgnore(final Class<?> entityClass) {
        return FieldUtils.getFieldsListWithAnnotation(entityClass, JsonIgnore.class).stream().map(Field::getName).toArray(String[]::new);
    }

    private static String[] getCorrespondingFieldsByMethodsMarkedWithJsonIgnore(final Class<?> entityClass) {
        return MethodUtils.getMethodsListWithAnnotation(entityClass, JsonIgnore.class).stream()
                .filter(method -> !ArrayUtils.contains(IGNORED_GETTERS_MARKED_WITH_JSON_IGNORE, method.getName()))
                .map(method -> {
                    final String methodName = method.getName();
                    if (methodName.startsWith("get")) {
                        return Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
                    } else if (methodName.startsWith("is")){
                        return Character.toLowerCase(methodName.charAt(2)) + methodName.substring(3);
                    }
                    return "";
                })
                .filter(s -> !s.isEmpty())
                .toArray(String[]::new);
    }

    /**
     * Flattens the arrays into one list with duplicates removed through a Set, so the order of
     * names is not kept; empty arrays contribute nothing.
     */
    private static List<String> mergeArrays(final String[] ... arrays) {
        return new ArrayList<>(Stream.of(arrays).filter(array -> array.length > 0).flatMap(Stream::of).collect(Collectors.toSet()));
    }

    @SuppressWarnings(DUPLICATE_STRING_LITERAL_INSPECTION)
    public Javers getJAVERS() {
        // Double-checked lazy creation: the outer check avoids locking once the instance exists,
        // and the inner one, inside the lock, stops a thread that waited on the lock from building
        // a second instance.
        if (javers == null) {
            synchronized (this) {
                if (javers == null) {
                    javers = createJaversWithSettings();
                }
            }
        }
        return javers;
    }
}
