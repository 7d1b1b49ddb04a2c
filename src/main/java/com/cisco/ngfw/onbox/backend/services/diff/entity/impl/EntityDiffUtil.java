package com.cisco.ngfw.onbox.backend.services.diff.entity.impl;

import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.diff.BaseEntityDiff;
import com.cisco.ngfw.onbox.models.diff.EntityCreate;
import com.cisco.ngfw.onbox.models.diff.EntityDelete;
import com.cisco.ngfw.onbox.models.diff.EntityUpdate;
import com.cisco.ngfw.onbox.models.diff.ReferenceUpdate;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.javers.core.diff.Change;
import org.javers.core.diff.changetype.PropertyChange;
import org.javers.core.diff.changetype.container.ContainerChange;
import org.javers.core.metamodel.object.GlobalId;
import org.javers.core.metamodel.object.ValueObjectId;

/**
 * Utility class for the communication of {@link IdEntity} in
 * order to find a semantic difference between two snapshots of an {@link IdEntity}
 */
public class EntityDiffUtil {

    private static final String UNNAMED_ENTITY_NAME_BOILERPLATE = "unnamed (%s)";

    private EntityDiffUtil() {
        // util class cannot be instantiated
    }

    /**
     * Similar with {@link EntityDiffUtil#getPropertyName(String, Change)}.
     * Work with {@link PropertyChange}
     */
    public static String getPropertyName(PropertyChange propertyChange) {
        return getPropertyName(propertyChange.getPropertyName(), propertyChange);
    }

    /**
     * Retrieves the name of the collection property that was updated by parsing the xpath,
     * and it attempts to append the index of the item in the collection
     * that produced the changes
     *
     * @param changedValueIndex - must be <b>NULL</b> if the {@link ContainerChange} WAS NOT ONLY ADDED or DELETED
     *
     * @return name of the collection property -> ex: networkIds[0]
     */
    public static String getCollectionPropertyName(ContainerChange containerChange, Integer changedValueIndex) {

        String propertyName = getPropertyName(containerChange.getPropertyName(), containerChange);

        // A null index means the change is not tied to one item, so the plain property name is
        // returned.
        boolean isIndexedCollection = changedValueIndex != null;

        if (!isIndexedCollection) {
            return propertyName;
        }

        return composeFieldName(changedValueIndex, propertyName);
    }

    /**
     * Extracts from the global xpath (id) of an object the indexes
     * of the entities that contain the property that is being changed
     * if it's a {@link ValueObject}.
     * ex: /network/path 0/path 0/static
     */
    public static List<String> getPropertyPrefixes(Change change) {

        List<String>        elements;
        GlobalId globalId = change.getAffectedGlobalId();

        /**
         *  property prefixes exists only when the container of the property is the {@link ValueObject}
         */
        if (globalId instanceof ValueObjectId) {

            ValueObjectId     valueObjectId = (ValueObjectId) globalId;
            String            xPath         = valueObjectId.getFragment();
            String            delimiter     = "/";

            // Splitting keeps empty strings, so a fragment that starts with "/" yields a leading
            // empty element.
            elements = Splitter.on(delimiter).splitToList(xPath);

            // Elements with three or more digit groups are dropped from the path, while plain
            // numeric indexes such as "0" or "100" pass through for gluing.
            Predicate<CharSequence> notContainsId = Predicates.not(Predicates.containsPattern("^(?![0-9]+$).*([0-9]+.*){3,}"));
            List<String> prefixes = Lists.newArrayList(Iterables.filter(elements, notContainsId));

            return glueIndexPrefixes(prefixes);

        } else {
            // Non-value-object changes get a fresh mutable list, because the caller appends the
            // changed property name to the returned list.
            elements = new LinkedList<>();
        }

        return elements;
    }

    /**
     * Compose a collection property name which contains the index of the collection property
     * ex: networkIds[0].
     */
    public static String composeFieldName(int currentIndex, String fieldName) {

        // Only names ending in "s" are treated as collections; e.g. index 0 with "networkIds"
        // gives "networkIds[0]", while "network" stays unchanged whatever the index.
        boolean collection = fieldName.endsWith("s");
        if (collection) {
            return asCollectionProperty(currentIndex, fieldName);
        }
        return fieldName;
    }

    private static String asCollectionProperty(int currentIndex, String fieldName) {
        return fieldName + String.format("[%s]", currentIndex);
    }

    /**
     * Retrieves the name of the property that was updated by parsing the xpath
     * &&
     * retrieves the property name of the parent container changes in order to achieve
     * the fully qualified name of the actual property that is changed, if <b>propertyName</b>
     * is not <b>null</b>
     *
     * @param propertyName - name of the property that is changed
     * @param change       - the change that holds the property that is changed
     * @return <V extends Change> string representation of the
     * fully qualified name of the actual property that was changed
     */
    @Nullable
    private static String getPropertyName(@Nullable String propertyName, Change change) {

        // A null property name gives a null result and skips the prefix lookup.
        if (propertyName == null) {
            return null;
        }

        // The returned list must be mutable; the property name is appended to it in place.
        List<String> propertyPath = getPropertyPrefixes(change);

        // add end field that is changed
        propertyPath.add(propertyName);

        // e.g. prefixes [sharedNetworks[0]] plus "static" give "sharedNetworks[0].static".
        return Joiner.on(".").join(propertyPath);
    }

    /**
     * Glues {@link ValueObject}s which are represented as collection items together
     * <br/>
     * [ ... test1, 0, inner1, i1, 1, inner2, i2 ... ]
     * <br/>
     * -- turns into ---
     * <br/>
     * [ ... test1, inner1[0], i1, inner2[1], i2 ...]
     *
     * @return list which glues the indexes from the collection together with the prefix
     * ex: sharedNetworks[0]
     */
    private static List<String> glueIndexPrefixes(List<String> prefixes) {

        // Prefixes are walked from the end so that a numeric index is met before the property name
        // it belongs to; e.g. [test1, 0, inner1] reversed is [inner1, 0, test1], so 0 is held and
        // attached to test1.
        Collections.reverse(prefixes);

        List<String> result = new LinkedList<>();

        Integer propertyIndex = null;
        for (String prefix : prefixes) {

            Integer parsedIndex;
            if ((parsedIndex = Ints.tryParse(prefix)) != null) {
                propertyIndex = parsedIndex;
                continue;
            }

            // A held index is consumed by the first non-numeric element that follows it in
            // reversed order, then cleared so it cannot attach to a second name.
            if (propertyIndex != null) {
                prefix = asCollectionProperty(propertyIndex, prefix);
                propertyIndex = null;
            }

            result.add(prefix);
        }

        // Reversing again restores the original outer-to-inner order of the path.
        Collections.reverse(result);

        return result;
    }

    /**
     * Adds required fields for AddressableNetworkInterface and HAConfiguration
     * in case a value or reference was added or deleted and start from the fact that
     * value or reference were non null and we can't add the full object based
     * on the id
     */
    public static BaseEntityDiff decorateEntityToHaveRequiredFields(BaseEntityDiff baseEntityDiff, IdEntity entity) {
        // The unnamed-interface decoration only applies when the diff carries no entity name; an
        // existing name is kept.
        boolean isInterfaceWithoutEntityName = StringUtils.isEmpty(baseEntityDiff.getEntityName())
                && entity instanceof AddressableNetworkInterface;

        boolean isHaConfiguration = entity instanceof HAConfiguration;

        // HA configuration is checked first, so an HA entity never gets the interface name
        // fallback even if its name is empty.
        if (isHaConfiguration) {
            return decorateHAConfigurationToHaveRequiredFields(baseEntityDiff, entity);
        }
        if (isInterfaceWithoutEntityName) {
            return decorateInterfaceToHaveRequiredFields(baseEntityDiff, entity);
        }
        return baseEntityDiff;
    }

    /**
     * Add boilerplate name built from the hardware name in case we do not have the entity name of the interface
     */
    private static BaseEntityDiff decorateInterfaceToHaveRequiredFields(BaseEntityDiff baseEntityDiff, IdEntity entity) {
        AddressableNetworkInterface addressableNetworkInterface = (AddressableNetworkInterface) entity;
        // e.g. hardware name "eth0" gives the name "unnamed (eth0)".
        String unnamedEntityName = String.format(UNNAMED_ENTITY_NAME_BOILERPLATE, addressableNetworkInterface.getHardwareName());
        if (baseEntityDiff instanceof EntityCreate) {
            EntityCreate entityCreate = (EntityCreate) baseEntityDiff;
            return new EntityCreate(
                    entityCreate.getEntityId(),
                    entityCreate.getKind(),
                    unnamedEntityName,
                    entityCreate.getReferencesAdded(),
                    entityCreate.getValuesAdded()
            );
        } else if (baseEntityDiff instanceof EntityUpdate) {
            EntityUpdate entityUpdate = (EntityUpdate) baseEntityDiff;
            return new EntityUpdate(
                    entityUpdate.getUuid(),
                    entityUpdate.getKind(),
                    unnamedEntityName,
                    entityUpdate.getReferencesAdded(),
                    entityUpdate.getReferencesDeleted(),
                    entityUpdate.getValuesUpdated(),
                    entityUpdate.getValuesAdded(),
                    entityUpdate.getValuesDeleted(),
                    null
            );
        } else if (baseEntityDiff instanceof EntityDelete) {
            EntityDelete entityDelete = (EntityDelete) baseEntityDiff;
            return new EntityDelete(
                    entityDelete.getUuid(),
                    entityDelete.getKind(),
                    unnamedEntityName,
                    entityDelete.getValuesDeleted(),
                    entityDelete.getReferencesDeleted()
            );
        }
        // Diff kinds other than create, update or delete are returned unchanged.
        return baseEntityDiff;
    }

    // Fills in missing entity names of the failover interface references of an HA configuration
    private static BaseEntityDiff decorateHAConfigurationToHaveRequiredFields(BaseEntityDiff baseEntityDiff, IdEntity entity) {
        HAConfiguration haConfiguration = (HAConfiguration) entity;
        if (baseEntityDiff instanceof EntityCreate) {
            EntityCreate entityCreate = (EntityCreate) baseEntityDiff;
            return new EntityCreate(
                    entityCreate.getEntityId(),
                    entityCreate.getKind(),
                    entityCreate.getEntityName(),
                    getReferenceUpdateWithFilledEntityName(entityCreate.getReferencesAdded(), haConfiguration),
                    entityCreate.getValuesAdded()
            );
        } else if (baseEntityDiff instanceof EntityUpdate) {
            EntityUpdate entityUpdate = (EntityUpdate) baseEntityDiff;
            return new EntityUpdate(
                    entityUpdate.getUuid(),
                    entityUpdate.getKind(),
                    entityUpdate.getEntityName(),
                    getReferenceUpdateWithFilledEntityName(entityUpdate.getReferencesAdded(), haConfiguration),
                    getReferenceUpdateWithFilledEntityName(entityUpdate.getReferencesDeleted(), haConfiguration),
                    entityUpdate.getValuesUpdated(),
                    entityUpdate.getValuesAdded(),
                    entityUpdate.getValuesDeleted(),
                    null
            );
        } else if (baseEntityDiff instanceof EntityDelete) {
            EntityDelete entityDelete = (EntityDelete) baseEntityDiff;
            return new EntityDelete(
                    entityDelete.getUuid(),
                    entityDelete.getKind(),
                    entityDelete.getEntityName(),
                    entityDelete.getValuesDeleted(),
                    getReferenceUpdateWithFilledEntityName(entityDelete.getReferencesDeleted(), haConfiguration)
            );
        }
        return baseEntityDiff;
    }

    /**
     * Builds a new list in the input order; each unnamed failover reference is replaced with a new
     * update.
     */
    private static List<ReferenceUpdate> getReferenceUpdateWithFilledEntityName(List<ReferenceUpdate> initialReferences, HAConfiguration haConfiguration) {

        InterfaceBase failoverInterface = haConfiguration.getFailoverInterface();
        InterfaceBase statefulFailoverInterface = haConfiguration.getStatefulFailoverInterface();

        final String STATEFUL_FAILOVER_INTERFACE_FIELD_NAME = "statefulFailoverInterface";
        final String FAILOVER_INTERFACE_FIELD_NAME = "failoverInterface";

        return initialReferences.stream().map(referenceUpdate -> {
            // References that already carry a name are kept as they are; only empty names are
            // filled.
            if (StringUtils.isNotEmpty(referenceUpdate.getEntityName())) {
                return referenceUpdate;
            }
            String fieldName = referenceUpdate.getFieldName();
            // Field names are matched ignoring case, and a matching reference's hardware name
            // comes from the interface currently held by the configuration.
            if (STATEFUL_FAILOVER_INTERFACE_FIELD_NAME.equalsIgnoreCase(fieldName) && statefulFailoverInterface != null) {
                return new ReferenceUpdate(
                        referenceUpdate.getFieldName(),
                        String.format(UNNAMED_ENTITY_NAME_BOILERPLATE, statefulFailoverInterface.getHardwareName()),
                        referenceUpdate.getEntityKind()
                );
            }

            if (FAILOVER_INTERFACE_FIELD_NAME.equalsIgnoreCase(fieldName) && failoverInterface != null) {
                return new ReferenceUpdate(
                        referenceUpdate.getFieldName(),
                        String.format(UNNAMED_ENTITY_NAME_BOILERPLATE, failoverInterface.getHardwareName()),
                        referenceUpdate.getEntityKind()
                );
            }
            // References to other fields, or to an interface the configuration no longer holds, are
            // passed through unnamed.
            return referenceUpdate;
        }).collect(Collectors.toList());
    }

    /**
     * Verifies if the <b>input</b> is property change to a property that is included in the entity being searched
     * Ex: interface has inside subinterfaces which are also idEntity, and are tracked for each of them
     *
     * @param input       - the entity that is changed
     * @param entityClass - the entity that determines if the property is included in the entity or not
     */
    public static boolean isRelatedToIdEntity(PropertyChange input, Class<? extends IdEntity> entityClass) {

        // The affected object is read with get() without a presence check, so a change without an
        // affected object throws here.
        Class<?> affectedClass = input.getAffectedObject().get().getClass();

        // A change to a nested IdEntity of another class belongs to that entity's own diff, so it
        // is excluded here; value objects and the entity class itself are kept.
        if (IdEntity.class.isAssignableFrom(affectedClass) && !affectedClass.equals(entityClass)) {
            return false;
        }

        return true;
    }
}
