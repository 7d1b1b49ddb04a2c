/*
 * Turns a JaVers diff between an original and an updated entity into two sets of reference
 * updates, additions and deletions, each split into references to identified entities and
 * value-object references. Plain reference changes supply whole-property swaps, and container
 * changes supply element additions, removals and in-place replacements. Deletions read left-hand
 * values and resolve ids against the original entity, while additions read right-hand values and
 * resolve against the updated entity. Every value found passes through addReferenceUpdate, which
 * sends identified entities to ReferenceUpdate and other values, after masking encrypted strings,
 * to ValueObjectReferenceUpdate.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.references;

import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffUtil;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.diff.ReferenceUpdate;
import com.cisco.ngfw.onbox.utils.IdEntityUtils;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.javers.core.diff.Change;
import org.javers.core.diff.Diff;
import org.javers.core.diff.changetype.ReferenceChange;
import org.javers.core.diff.changetype.container.ContainerChange;
import org.javers.core.diff.changetype.container.ContainerElementChange;
import org.javers.core.diff.changetype.container.ElementValueChange;
import org.javers.core.diff.changetype.container.ValueAddOrRemove;
import org.javers.core.metamodel.object.GlobalId;
import org.javers.core.metamodel.object.InstanceId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ReferenceChangesExtractorImpl implements ReferenceChangesExtractor {
    /**
     * Property names ending in this suffix hold entity ids as plain strings, and
     * addValueObjectReference drops value-object entries for them.
     */
    private static final String FIELD_IDS_LIST_OF_SUFFIX = "Ids";
    private static final Logger LOGGER = LoggerFactory.getLogger(ReferenceChangesExtractorImpl.class);

    @Override
    public ReferenceChanges extract(Diff entityDiff, IdEntity originalEntity, IdEntity updatedEntity) {
        // Each accumulator collects plain reference changes first and container changes second,
        // which fixes the order of the returned lists.
        ReferenceUpdates referenceDeletions = new ReferenceUpdates();
        ReferenceUpdates referenceAdditions = new ReferenceUpdates();

        referenceDeletions.add(findReferenceDeletions(entityDiff));
        // Removed or replaced elements are looked up in the original entity because they may no
        // longer exist in the updated one; added elements are resolved against the updated entity
        // the same way.
        referenceDeletions.add(findContainerElementChanges(entityDiff, false, originalEntity));

        referenceAdditions.add(findReferenceAdditions(entityDiff));
        referenceAdditions.add(findContainerElementChanges(entityDiff, true, updatedEntity));

        return new ReferenceChanges(referenceAdditions.referenceUpdates, referenceDeletions.referenceUpdates,
                referenceAdditions.valueObjectReferences, referenceDeletions.valueObjectReferences);
    }


    /**
     * For every container change, gathers first the replaced elements and then the pure additions
     * or removals, taking the side chosen by isAddition. Each value is resolved to a concrete
     * object before it is recorded under its indexed property name.
     */
    private static ReferenceUpdates findContainerElementChanges(Diff diff, boolean isAddition, IdEntity entity) {
        ReferenceUpdates result = new ReferenceUpdates();
        List<ContainerChange> refChanges = diff.getChangesByType(ContainerChange.class);
        refChanges.forEach(refChange -> {
            result.add(extractContainerValueChanges(refChange, isAddition, diff, entity));
            List<? extends ValueAddOrRemove> elementChanges = isAddition ? refChange.getValueAddedChanges() :
                    refChange.getValueRemovedChanges();
            elementChanges.forEach(valueRefChange -> composeReferenceUpdateEntityDiff(diff, entity, refChange,
                    valueRefChange.getValue(), valueRefChange.getIndex(), result));
        });
        return result;
    }

    /**
     * Values that are not a GlobalId, such as embedded values, are returned unchanged. For a
     * GlobalId, any change in the diff that affects the same id supplies its affected object. If
     * no change matches and the id is an InstanceId, the object is read by reflection from the
     * entity's property, matched on the id's string form. Any other unmatched id gives empty, and
     * the caller skips empty results.
     */
    private static Optional<Object> getChangedObject(ContainerChange refChange, Object changedObject, Diff diff,
                                                     IdEntity entity) {
        if (!(changedObject instanceof GlobalId)) {
            return Optional.of(changedObject);
        }
        GlobalId globalId = (GlobalId) changedObject;
        Optional<Change> changedElement = diff.getChanges().stream()
                .filter(change -> globalId.equals(change.getAffectedGlobalId())).findAny();
        if (changedElement.isPresent()) {
            org.javers.common.collections.Optional<Object> affectedObject = changedElement.get().getAffectedObject();
            return affectedObject.isPresent() ? Optional.of(affectedObject.get()) : Optional.empty();
        }
        // Reached only when no change in the diff carries this id, as for an entity that is added
        // to or removed from a list without being changed itself.
        if (changedObject instanceof InstanceId) {
            String propertyName = refChange.getPropertyName();
            InstanceId instanceId = (InstanceId) changedObject;
            String objectIdentifier = instanceId.getCdoId().toString();
            Object changedObjectFromEntity = getTargetObjectOfChange(entity, propertyName, objectIdentifier);
            return Optional.ofNullable(changedObjectFromEntity);
        }
        return Optional.empty();
    }

    private static ReferenceUpdates extractContainerValueChanges(ContainerChange refChange, boolean isAddition,
                                                                 Diff diff, IdEntity entity) {
        ReferenceUpdates result = new ReferenceUpdates();
        // Replaced elements are keyed by index. Collectors.toMap throws if two element changes
        // report the same index or if the chosen side is null.
        refChange.getChanges().stream().filter(change -> change instanceof ElementValueChange)
                .map(change -> (ElementValueChange) change)
                .collect(Collectors.toMap(
                        ContainerElementChange::getIndex, ((valueChange) ->
                                isAddition ? valueChange.getRightValue() : valueChange.getLeftValue())))
                .forEach((BiConsumer<Integer, Object>) (index, addOrRemoveChange) ->
                        composeReferenceUpdateEntityDiff(diff, entity, refChange, addOrRemoveChange, index, result));
        return result;
    }

    /**
     * Skips the element when it cannot be resolved; otherwise records it under the name
     * EntityDiffUtil builds from the container property and the element index.
     */
    private static void composeReferenceUpdateEntityDiff(Diff diff, IdEntity entity, ContainerChange refChange,
                                                         Object addOrRemoveChange, Integer index,
                                                         ReferenceUpdates result) {
        Optional<Object> refChangeValue = getChangedObject(refChange, addOrRemoveChange, diff, entity);
        refChangeValue.ifPresent(changedObject -> {
            String propertyName = EntityDiffUtil.getCollectionPropertyName(refChange, index);
            addReferenceUpdate(propertyName, changedObject, result);
        });
    }

    private static boolean isIdListOfCollection(String propertyName) {
        return propertyName.endsWith(FIELD_IDS_LIST_OF_SUFFIX);
    }

    private ReferenceUpdates findReferenceAdditions(Diff entityDiff) {
        return processReferenceChanges(entityDiff, true);
    }

    private ReferenceUpdates findReferenceDeletions(Diff entityDiff) {
        return processReferenceChanges(entityDiff, false);
    }

    /**
     * Handles whole-reference swaps: an addition records the right object and a deletion the left
     * one. An absent side, such as a reference that was unset before, adds nothing.
     */
    private ReferenceUpdates processReferenceChanges(Diff entityDiff, boolean isAddition) {
        ReferenceUpdates result = new ReferenceUpdates();
        List<ReferenceChange> referenceChanges = entityDiff.getChangesByType(ReferenceChange.class);
        for (ReferenceChange referenceChange : referenceChanges) {
            addUpdatedReferences(result, referenceChange, isAddition);
        }

        return result;
    }

    private static void addUpdatedReferences(ReferenceUpdates referenceChanges, ReferenceChange change, boolean isAddition) {
        org.javers.common.collections.Optional<Object> affectedObject = isAddition ? change.getRightObject() : change.getLeftObject();
        affectedObject.ifPresent(obj -> {
            String affectedPropertyFullName = EntityDiffUtil.getPropertyName(change);
            addReferenceUpdate(affectedPropertyFullName, obj, referenceChanges);
        });
    }

    private static void addReferenceUpdate(String referenceProperty, Object affectedObject, ReferenceUpdates changes) {
        addReferenceUpdate(referenceProperty, affectedObject, changes.referenceUpdates, changes.valueObjectReferences);
    }

    /**
     * An identified entity is reduced to a ReferenceUpdate holding its name, which is null when
     * IdEntityUtils finds none, and its kind. Any other value, including plain values taken from
     * containers, goes to the value-object list.
     */
    private static void addReferenceUpdate(String propertyName, Object referenceValue, List<ReferenceUpdate> targetReferenceUpdates, List<ValueObjectReferenceUpdate> targetValueObjectUpdates) {
        if (referenceValue instanceof IdEntity) {
            IdEntity idEntity = (IdEntity) referenceValue;
            String entityName = IdEntityUtils.getNameOrNull(idEntity);
            targetReferenceUpdates.add(new ReferenceUpdate(propertyName, entityName, idEntity.getKind()));
        } else {
            addValueObjectReference(propertyName, referenceValue, targetValueObjectUpdates);
        }
    }

    /**
     * The Ids check uses the name as received, before the index suffix below is stripped.
     */
    private static void addValueObjectReference(String propertyName, Object referenceValue,
                                                Collection<ValueObjectReferenceUpdate> targetList) {
        // In this entity an IdEntity is referenced by String id, ignoring it
        if (isIdListOfCollection(propertyName)) {
            return;
        }
        maskAllEncryptedStrings(referenceValue);
        // Strips one trailing dot plus a single digit from a plain word name: "servers.3" becomes
        // "servers", while "servers.12" and "a.b.3" stay as they are.
        propertyName = propertyName.replaceAll("^(\\w+)(\\.\\d)$", "$1");
        targetList.add(new ValueObjectReferenceUpdate(propertyName, referenceValue));
    }

    /**
     * Overwrites encrypted values in place with "***", so the stored object and anyone else
     * holding it see the mask. Only NestedEntity values are touched. An EncryptedString is masked
     * directly; otherwise only EncryptedString fields declared on the runtime class itself are
     * masked, and inherited fields and deeper objects are not visited. A null field throws, which
     * is caught and logged at debug level, and the loop goes on.
     */
    private static void maskAllEncryptedStrings(Object referenceValue) {
        if (!(referenceValue instanceof NestedEntity)) {
            return;
        }
        if (referenceValue instanceof EncryptedString) {
            ((EncryptedString) referenceValue).setEncryptedString("***");
            return;
        }
        for (Field field : referenceValue.getClass().getDeclaredFields()) {
            if (field.getType().equals(EncryptedString.class)) {
                try {
                    field.setAccessible(true);
                    EncryptedString encryptedStr = (EncryptedString) field.get(referenceValue);
                    encryptedStr.setEncryptedString("***");
                } catch (Exception e) {
                    LOGGER.debug("Failed to mask Variable of EncryptedString type.");
                }
            }
        }
    }

    /**
     * Reads the named property, searching superclasses as well. Returns null when the field is
     * missing or unreadable, so the caller skips the element instead of failing.
     */
    @Nullable
    private static Object getTargetObjectOfChange(IdEntity target, String propertyName, String objectIdentifier) {
        try {
            Field field = getField(target.getClass(), propertyName);
            field.setAccessible(true);
            Object value = getObjectValueFromField(target, objectIdentifier, field);
            if (value == null) {
                return null;
            }
            return value;
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
            LOGGER.debug("Can't process implicit reference change.");
        }
        return null;
    }

    /**
     * Returns a non-collection value as it is. For a collection, returns any element whose
     * toString contains the id text, or null if none does.
     */
    private static Object getObjectValueFromField(IdEntity target, String objectIdentifier, Field field) throws IllegalAccessException {
        Object value = field.get(target);
        if (!(value instanceof Collection)) {
            return value;
        }
        Collection<Object> valueAsCollection = (Collection<Object>) value;
        Optional<Object> collectionElement = valueAsCollection.stream()
                .filter((object) -> object.toString().contains(objectIdentifier)).findAny();
        return collectionElement.orElse(null);
    }

    /**
     * Walks up the class chain one level per call. When the top class still lacks the field, the
     * exception thrown for that class is rethrown.
     */
    private static Field getField(Class clazz, String fieldName) throws NoSuchFieldException {
        try {
            return clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            Class superClass = clazz.getSuperclass();
            if (superClass == null) {
                throw e;
            } else {
                return getField(superClass, fieldName);
            }
        }
    }

    /**
     * Accumulator pairing the two result lists; add appends another accumulator's entries in
     * order.
     */
    private static class ReferenceUpdates {

        private final List<ReferenceUpdate> referenceUpdates = new LinkedList<>();
        private final List<ValueObjectReferenceUpdate> valueObjectReferences = new LinkedList<>();

        private void add(ReferenceUpdates changes) {
            referenceUpdates.addAll(changes.referenceUpdates);
            valueObjectReferences.addAll(changes.valueObjectReferences);
        }
    }
}
