/*
 * Static helpers that turn JaVers change data into readable property paths and fill in names a
 * diff lacks. getPropertyPrefixes and glueIndexPrefixes turn a value-object fragment such as
 * "rules/2/sources/0" into "rules[2]" and "sources[0]", which getPropertyName then joins with the
 * changed property by dots. getNameOrNull reads a name by reflection.
 * decorateEntityToHaveRequiredFields rebuilds create, update and delete diffs so that unnamed
 * interfaces, and the failover interface references of an HA configuration, get an "unnamed
 * (hardware name)" label. The class holds no state and cannot be instantiated.
 */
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.javers.core.diff.Change;
import org.javers.core.diff.changetype.PropertyChange;
import org.javers.core.metamodel.object.GlobalId;
import org.javers.core.metamodel.object.ValueObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityDiffUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(EntityDiffUtil.class);
    /**
     * Filled with a hardware name, e.g. "eth1" gives "unnamed (eth1)".
     */
    private static final String UNNAMED_ENTITY_NAME_BOILERPLATE = "unnamed (%s)";

    private EntityDiffUtil() {
    }

    /**
     * Yields the dotted path of the changed property, e.g. "rules[2].sources[0].name", or null
     * when the change has no property name.
     */
    public static String getPropertyName(PropertyChange propertyChange) {
        return getPropertyName(propertyChange.getPropertyName(), propertyChange);
    }

    /**
     * Only changes on a value object carry a path; any other global id gives an empty list. Both
     * branches return a mutable LinkedList because getPropertyName appends to it.
     */
    public static List<String> getPropertyPrefixes(Change change) {
        GlobalId globalId = change.getAffectedGlobalId();

        if (globalId instanceof ValueObjectId) {
            ValueObjectId valueObjectId = (ValueObjectId) globalId;
            List<String> elements = Splitter.on("/").splitToList(valueObjectId.getFragment());

            // Drop path elements that look like ids (three or more digit groups); plain numeric indexes are kept
            Predicate<CharSequence> notContainsId = Predicates.not(Predicates.containsPattern("^(?![0-9]+$).*([0-9]+.*){3,}"));
            // The pattern rejects an element that is not all digits yet holds at least three
            // digits in total, e.g. "x123" or "a1b2c3" is dropped while "eth0" and "12" are kept.
            List<String> prefixes = Lists.newArrayList(Iterables.filter(elements, notContainsId));

            return glueIndexPrefixes(prefixes);
        }

        return new LinkedList<>();
    }

    /**
     * Calls a public no-argument getName on the runtime class; an entity without one, or whose
     * call fails, yields null and a debug log instead of an error.
     */
    @Nullable
    public static String getNameOrNull(IdEntity entity) {
        try {
            Method getName = entity.getClass().getMethod("getName");
            String name = (String) getName.invoke(entity);

            return name;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            LOGGER.debug(String.format("Unable to get name for %s", entity.getClass()));
        }

        return null;
    }

    /**
     * Treats any field name ending in a lowercase "s" as a collection: ("rules", 3) gives
     * "rules[3]", while ("name", 3) gives "name" and the index is ignored.
     */
    public static String composeFieldName(int currentIndex, String fieldName) {
        boolean collection = fieldName.endsWith("s");

        if (collection) {
            return asCollectionProperty(currentIndex, fieldName);
        } else {
            return fieldName;
        }
    }

    private static String asCollectionProperty(int currentIndex, String fieldName) {
        return fieldName + String.format("[%s]", currentIndex);
    }

    @Nullable
    private static String getPropertyName(@Nullable String propertyName, Change change) {

        // A null property name yields null rather than a path made of prefixes alone.
        if (propertyName == null) {
            return null;
        }

        List<String> propertyPath = getPropertyPrefixes(change);
        propertyPath.add(propertyName);

        return Joiner.on(".").join(propertyPath);
    }

    /**
     * Walks the path backwards so that a numeric element is seen before the name it indexes, then
     * reverses the result back. For [rules, 2, sources, 0] the reversed walk holds 0, tags
     * "sources[0]", holds 2 and tags "rules[2]", giving [rules[2], sources[0]]. When two numbers
     * are adjacent, only the earlier one in the original order survives. A number at the very
     * start of the path is dropped because no name precedes it.
     */
    private static List<String> glueIndexPrefixes(List<String> prefixes) {
        Collections.reverse(prefixes);

        List<String> result = new LinkedList<>();
        Integer propertyIndex = null;

        for (String prefix : prefixes) {
            Integer parsedIndex = Ints.tryParse(prefix);

            if (parsedIndex != null) {
                propertyIndex = parsedIndex;
                continue;
            }

            if (propertyIndex != null) {
                prefix = asCollectionProperty(propertyIndex, prefix);
                propertyIndex = null;
            }

            result.add(prefix);
        }

        Collections.reverse(result);

        return result;
    }

    public static BaseEntityDiff decorateEntityToHaveRequiredFields(BaseEntityDiff baseEntityDiff, IdEntity entity) {

        // StringUtils.isEmpty treats both null and "" as a missing name.
        boolean isInterfaceWithoutEntityName = StringUtils.isEmpty(baseEntityDiff.getEntityName()) && entity instanceof AddressableNetworkInterface;
        boolean isHaConfiguration = entity instanceof HAConfiguration;

        // Fill in entity or reference names that the diff is missing
        if (isHaConfiguration) {
            // The HA check comes first, so an HA configuration only has its reference names
            // filled, and its own entity name is left as it is.
            return decorateHAConfigurationToHaveRequiredFields(baseEntityDiff, entity);
        } else if (isInterfaceWithoutEntityName) {
            return decorateInterfaceToHaveRequiredFields(baseEntityDiff, entity);
        }

        return baseEntityDiff;
    }

    /**
     * Builds a new diff with the same content but with the entity name "unnamed (<hardware
     * name>)". A diff of any other subtype is returned unchanged.
     */
    private static BaseEntityDiff decorateInterfaceToHaveRequiredFields(BaseEntityDiff baseEntityDiff, IdEntity entity) {
        AddressableNetworkInterface addressableNetworkInterface = (AddressableNetworkInterface) entity;

        String unnamedEntityName = String.format(UNNAMED_ENTITY_NAME_BOILERPLATE, addressableNetworkInterface.getHardwareName());

        if (baseEntityDiff instanceof EntityCreate) {
            EntityCreate entityCreate = (EntityCreate) baseEntityDiff;

            return new EntityCreate(entityCreate.getEntityId(), entityCreate.getKind(), unnamedEntityName,
                    entityCreate.getReferencesAdded(), entityCreate.getValuesAdded());
        } else if (baseEntityDiff instanceof EntityUpdate) {
            EntityUpdate entityUpdate = (EntityUpdate) baseEntityDiff;

            return new EntityUpdate(entityUpdate.getUuid(), entityUpdate.getKind(), unnamedEntityName,
                    entityUpdate.getReferencesAdded(), entityUpdate.getReferencesDeleted(),
                    entityUpdate.getValuesUpdated(), entityUpdate.getValuesAdded(), entityUpdate.getValuesDeleted());
        } else if (baseEntityDiff instanceof EntityDelete) {
            EntityDelete entityDelete = (EntityDelete) baseEntityDiff;

            return new EntityDelete(entityDelete.getUuid(), entityDelete.getKind(), unnamedEntityName,
                    entityDelete.getValuesDeleted(), entityDelete.getReferencesDeleted());
        }

        return baseEntityDiff;
    }

    private static BaseEntityDiff decorateHAConfigurationToHaveRequiredFields(BaseEntityDiff baseEntityDiff, IdEntity entity) {
        HAConfiguration haConfiguration = (HAConfiguration) entity;

        if (baseEntityDiff instanceof EntityCreate) {
            EntityCreate entityCreate = (EntityCreate) baseEntityDiff;

            return new EntityCreate(entityCreate.getEntityId(), entityCreate.getKind(), entityCreate.getEntityName(),
                    getReferenceUpdateWithFilledEntityName(entityCreate.getReferencesAdded(), haConfiguration), entityCreate.getValuesAdded());
        } else if (baseEntityDiff instanceof EntityUpdate) {
            EntityUpdate entityUpdate = (EntityUpdate) baseEntityDiff;

            return new EntityUpdate(entityUpdate.getUuid(), entityUpdate.getKind(), entityUpdate.getEntityName(),
                    getReferenceUpdateWithFilledEntityName(entityUpdate.getReferencesAdded(), haConfiguration),
                    getReferenceUpdateWithFilledEntityName(entityUpdate.getReferencesDeleted(), haConfiguration),
                    entityUpdate.getValuesUpdated(), entityUpdate.getValuesAdded(), entityUpdate.getValuesDeleted());
        } else if (baseEntityDiff instanceof EntityDelete) {
            EntityDelete entityDelete = (EntityDelete) baseEntityDiff;

            return new EntityDelete(entityDelete.getUuid(), entityDelete.getKind(), entityDelete.getEntityName(),
                    entityDelete.getValuesDeleted(), getReferenceUpdateWithFilledEntityName(entityDelete.getReferencesDeleted(), haConfiguration));
        }

        return baseEntityDiff;
    }

    /**
     * Returns a new list in which a reference is replaced by a copy labelled with that interface's
     * hardware name only when its name is empty and its field name is failoverInterface or
     * statefulFailoverInterface, matched case-insensitively. If the matching interface is null,
     * the reference stays unnamed.
     */
    private static List<ReferenceUpdate> getReferenceUpdateWithFilledEntityName(List<ReferenceUpdate> initialReferences, HAConfiguration haConfiguration) {

        final InterfaceBase failoverInterface = haConfiguration.getFailoverInterface();
        final InterfaceBase statefulFailoverInterface = haConfiguration.getStatefulFailoverInterface();

        final String STATEFUL_FAILOVER_INTERFACE_FIELD_NAME = "statefulFailoverInterface";
        final String FAILOVER_INTERFACE_FIELD_NAME = "failoverInterface";

        return initialReferences.stream().map(referenceUpdate -> {
            // If name non-empty we don't need to do anything
            if (StringUtils.isNotEmpty(referenceUpdate.getEntityName())) {
                return referenceUpdate;
            }

            // A null field name matches neither constant, since equalsIgnoreCase returns false for
            // null.
            String fieldName = referenceUpdate.getFieldName();

            if (STATEFUL_FAILOVER_INTERFACE_FIELD_NAME.equalsIgnoreCase(fieldName) && statefulFailoverInterface != null) {
                return new ReferenceUpdate(referenceUpdate.getFieldName(), String.format(UNNAMED_ENTITY_NAME_BOILERPLATE, statefulFailoverInterface.getHardwareName()), referenceUpdate.getEntityKind());
            } else if (FAILOVER_INTERFACE_FIELD_NAME.equalsIgnoreCase(fieldName) && failoverInterface != null) {
                return new ReferenceUpdate(referenceUpdate.getFieldName(), String.format(UNNAMED_ENTITY_NAME_BOILERPLATE, failoverInterface.getHardwareName()), referenceUpdate.getEntityKind());
            }

            return referenceUpdate;
        }).collect(Collectors.toList());
    }
}
