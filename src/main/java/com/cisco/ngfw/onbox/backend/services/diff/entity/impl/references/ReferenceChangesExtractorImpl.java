/*
 * Turns a Javers diff of one entity into the references it gained and lost. Entity values become
 * ReferenceUpdate records (property, name, kind); everything else becomes a
 * ValueObjectReferenceUpdate (property, raw value). extract runs the same passes twice: removals
 * against the original entity and additions against the updated one. The object pass takes new or
 * removed objects, finds the properties that pointed at them through a map built from collection
 * and reference changes, and then reflectively resolves collection entries not yet seen. The
 * container pass collects plain values and in-place element changes. Both passes end in
 * addReferenceUpdate or addValueObjectReference.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.references;

import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffUtil;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.diff.ReferenceUpdate;
import com.cisco.ngfw.onbox.utils.IdEntityUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.javers.core.diff.Change;
import org.javers.core.diff.Diff;
import org.javers.core.diff.changetype.NewObject;
import org.javers.core.diff.changetype.ObjectRemoved;
import org.javers.core.diff.changetype.ReferenceChange;
import org.javers.core.diff.changetype.container.CollectionChange;
import org.javers.core.diff.changetype.container.ContainerChange;
import org.javers.core.diff.changetype.container.ContainerElementChange;
import org.javers.core.diff.changetype.container.ElementValueChange;
import org.javers.core.diff.changetype.container.ValueAddOrRemove;
import org.javers.core.metamodel.object.InstanceId;
import org.javers.core.metamodel.object.ValueObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link ReferenceChangesExtractor}
 */
@Component
public class ReferenceChangesExtractorImpl implements ReferenceChangesExtractor {

    /**
     * addValueObjectReference drops any property ending in this suffix, so a value-object change
     * on, say, "networkIds" produces no update.
     */
    private static final String FIELD_IDS_LIST_OF_SUFFIX = "Ids";
    private static final Logger LOGGER = LoggerFactory.getLogger(ReferenceChangesExtractorImpl.class);

    /**
     * Removals are resolved against the original entity and additions against the updated one,
     * because the reflective lookup must read a removed element where it still exists and an added
     * one where it now exists. On each side the object pass runs before the container pass, so
     * each list holds object references first, then implicit collection references, then primitive
     * values.
     */
    @Override
    public ReferenceChanges extract(Diff entityDiff, IdEntity originalEntity, IdEntity updatedEntity) {
        EntityAndValueObjectReferenceChanges changesDeleted = new EntityAndValueObjectReferenceChanges();
        EntityAndValueObjectReferenceChanges changesAdded = new EntityAndValueObjectReferenceChanges();

        changesDeleted.add(findReferenceChanges(entityDiff, false, originalEntity));
        changesDeleted.add(findPrimitiveReferenceChanges(entityDiff, false));

        changesAdded.add(findReferenceChanges(entityDiff, true, updatedEntity));
        changesAdded.add(findPrimitiveReferenceChanges(entityDiff, true));

        return new ReferenceChanges(changesAdded.referenceUpdates, changesDeleted.referenceUpdates,
                changesAdded.valueObjectReferences, changesDeleted.valueObjectReferences);
    }

    /**
     * Finds changes on primitive list of IDs. Such change is detected as {@link ContainerChange}
     */
    private static EntityAndValueObjectReferenceChanges findPrimitiveReferenceChanges(Diff entityDiff, boolean considerAdditions) {
        // Any ContainerChange is visited here, not only CollectionChange. Element changes made in
        // place are gathered first, then the plain values added or removed.
        List<ContainerChange> refChanges = entityDiff.getChangesByType(ContainerChange.class);
        List<ReferenceUpdate> referencesUpdates = new LinkedList<>();
        List<ValueObjectReferenceUpdate> valueObjectReferences = new LinkedList<>();

        for (ContainerChange refChange : refChanges) {
            List<? extends ValueAddOrRemove> valueRefChanges;

            // The flag picks both sources together. Additions use getValueAddedChanges plus the
            // right-hand element values; deletions use getValueRemovedChanges plus the left-hand
            // element values.
            if (considerAdditions) {
                valueRefChanges = refChange.getValueAddedChanges();
                List<ValueObjectReferenceUpdate> valueObjectsAdded = extractValueObjectReferenceUpdates(refChange, considerAdditions);
                valueObjectReferences.addAll(valueObjectsAdded);
            } else {
                valueRefChanges = refChange.getValueRemovedChanges();
                List<ValueObjectReferenceUpdate> valueObjectsRemoved = extractValueObjectReferenceUpdates(refChange, considerAdditions);
                valueObjectReferences.addAll(valueObjectsRemoved);
            }

            for (ValueAddOrRemove valueRefChange : valueRefChanges) {

                Object refChangeValue = valueRefChange.getValue();

                // Only id objects are skipped here. A raw value such as a string falls through
                // and, not being an IdEntity, becomes a value-object update unless its property
                // ends in "Ids".
                if (refChangeValue instanceof InstanceId || refChangeValue instanceof ValueObjectId) {
                    /* Skipping because such reference might have already been detected
                     * in #findReferenceChanges.
                     */
                    continue;
                }

                String propertyName = refChange.getPropertyName();

                addReferenceUpdate(propertyName, refChangeValue, referencesUpdates, valueObjectReferences);
            }
        }
        return new EntityAndValueObjectReferenceChanges(referencesUpdates, valueObjectReferences);
    }

    /**
     * Extracts the value object reference updates.
     */
    private static List<ValueObjectReferenceUpdate> extractValueObjectReferenceUpdates(
            ContainerChange refChange,
            boolean considerAdditions) {

        List<ValueObjectReferenceUpdate> referenceUpdates = new ArrayList<>();

        for (ContainerElementChange change : refChange.getChanges()) {
            // Only ElementValueChange entries, where an element was replaced at the same position,
            // are taken here. Positional additions and removals are handled by the caller's
            // ValueAddOrRemove loop.
            if (ElementValueChange.class.isInstance(change)) {
                ElementValueChange valueChange = (ElementValueChange) change;
                // For a list changed from [a, b] to [a, c], additions take c (right) and deletions
                // take b (left).
                Object addOrRemoveChange = considerAdditions ? valueChange.getRightValue() : valueChange.getLeftValue();
                addValueObjectReference(refChange.getPropertyName(), addOrRemoveChange, referenceUpdates);
            }
        }
        return referenceUpdates;
    }

    /**
     * Returns true if the property name ends with 'Ids'.
     */
    private static boolean isIdListOfCollection(String propertyName) {
        return propertyName.endsWith(FIELD_IDS_LIST_OF_SUFFIX);
    }

    /**
     * Finds changes on references. Such change is detected as {@link NewObject} or {@link ObjectRemoved}
     */
    private static EntityAndValueObjectReferenceChanges findReferenceChanges(Diff entityDiff, boolean considerAdditions, IdEntity target) {
        // NewObject marks an object found only on the right of the diff, and ObjectRemoved one
        // found only on the left, so the flag chooses which end's objects are reported.
        Class<? extends Change> changeType = considerAdditions ? NewObject.class : ObjectRemoved.class;
        List<? extends Change> referenceChanges = entityDiff.getChangesByType(changeType);
        EntityAndValueObjectReferenceChanges result = new EntityAndValueObjectReferenceChanges();
        // Built once per call. A global id that is not in the map yields an empty list, so an
        // object change with no recorded property produces no update.
        Multimap<String, String> globalIdToPropertyAffected = composeGlobalIdToPropertyName(entityDiff);

        // Holds the global id text of every object change seen, so findImplicitReferenceChanges
        // can skip collection entries that were already reported here.
        Set<String> globalIdAcquired = new HashSet<>();
        /* Iterating through all provided object references additions (or deletions) */
        for (Change change : referenceChanges) {
            String globalId = change.getAffectedGlobalId().value();
            globalIdAcquired.add(globalId);

            // The cast holds because ArrayListMultimap returns a List. The keys come from the ids'
            // toString, so a lookup by value() finds them only when both forms give the same text.
            List<String> propsAffected = (List<String>) globalIdToPropertyAffected.get(globalId);
            for (String prop : propsAffected) {
                // When the change has property prefixes, their joined path replaces the mapped
                // name. Null names are skipped.
                String referenceProperty = getReferenceProperty(prop, change);
                if (referenceProperty == null) {
                    continue;
                }
                // One update is added per mapped property. Because duplicate pairs are kept, a
                // property recorded twice for the same id yields two updates.
                addReferenceUpdate(referenceProperty, change.getAffectedObject().get(),
                        result.referenceUpdates, result.valueObjectReferences);
            }
        }

        // Runs after the loop, so the full set of acquired ids is known before the implicit
        // entries are filtered.
        result.add(findImplicitReferenceChanges(entityDiff, considerAdditions, target, globalIdAcquired));
        return result;
    }

    /**
     * Finds implicit changes on references, like: <br>
     * {@code class ClassWithImplicitReferences}<br>
     * {@code public ReferencedClass reference;}<br>
     * {@code public List<ReferencedClass> listReferences;}<br>
     */
    private static EntityAndValueObjectReferenceChanges findImplicitReferenceChanges(
            Diff entityDiff,
            boolean considerAdditions,
            IdEntity target,
            Set<String> processedChanges) {

        List<CollectionChange> refChanges = entityDiff.getChangesByType(CollectionChange.class);
        EntityAndValueObjectReferenceChanges result = new EntityAndValueObjectReferenceChanges();

        for (CollectionChange refChange : refChanges) {
            List<? extends ValueAddOrRemove> valueRefChanges;

            if (considerAdditions) {
                valueRefChanges = refChange.getValueAddedChanges();
            } else {
                valueRefChanges = refChange.getValueRemovedChanges();
            }

            result.add(processImplicitValueRefChanges(target, processedChanges, refChange,
                    valueRefChanges));
        }

        return result;
    }

    /**
     * Resolves collection entries that are entity ids into the actual objects by reading the named
     * field from the target entity. Entries are skipped silently if they are not InstanceId, were
     * already reported, or cannot be found. Example: removing the element with cdo id "abc" from
     * "rules" reads target.rules and keeps the first element whose toString contains "abc".
     */
    private static EntityAndValueObjectReferenceChanges processImplicitValueRefChanges(
            IdEntity target,
            Set<String> processedChanges,
            CollectionChange refChange,
            List<? extends ValueAddOrRemove> valueRefChanges) {

        List<ReferenceUpdate> referencesUpdates = new LinkedList<>();
        List<ValueObjectReferenceUpdate> valueObjectReferences = new LinkedList<>();

        for (ValueAddOrRemove valueRefChange : valueRefChanges) {
            if (!(valueRefChange.getValue() instanceof InstanceId)) {
                continue;
            }
            String propertyName = refChange.getPropertyName();
            InstanceId instanceId = (InstanceId) valueRefChange.getValue();

            // Skips ids already reported by findReferenceChanges, comparing this id's text against
            // the global id values that pass collected.
            if (processedChanges.contains(instanceId.toString())) {
                continue;
            }
            String objectIdentifier = instanceId.getCdoId().toString();
            Object changedObject = getTargetObjectOfChange(target, propertyName, objectIdentifier);

            if (changedObject != null) {
                addReferenceUpdate(propertyName, changedObject, referencesUpdates, valueObjectReferences);
            }
        }
        return new EntityAndValueObjectReferenceChanges(referencesUpdates, valueObjectReferences);
    }

    /**
     * Returns null only for a null name. Otherwise the change's property prefixes, joined with
     * dots, take precedence over the given name: prefixes [rules, source] give "rules.source". An
     * empty prefix list returns the name unchanged.
     */
    @Nullable
    private static String getReferenceProperty(@Nullable String propertyName,
                                               Change change) {
        if (propertyName == null) {
            return null;
        }
        List<String> propertyPath = EntityDiffUtil.getPropertyPrefixes(change);
        if (propertyPath.isEmpty()) {
            return propertyName;
        }
        return Joiner.on(".").join(propertyPath);
    }

    private static void addReferenceUpdate(String propertyName, Object referenceValue,
                                           List<ReferenceUpdate> targetReferenceUpdates,
                                           List<ValueObjectReferenceUpdate> targetValueObjectUpdates) {
        // An entity becomes a ReferenceUpdate carrying the property, its name or null, and its
        // kind. Any other value, including null, takes the value-object path.
        if (referenceValue instanceof IdEntity) {
            IdEntity idEntity = (IdEntity) referenceValue;
            targetReferenceUpdates.add(new ReferenceUpdate(propertyName, IdEntityUtils.getNameOrNull(idEntity), idEntity.getKind()));
        } else {
            addValueObjectReference(propertyName, referenceValue, targetValueObjectUpdates);
        }
    }

    private static void addValueObjectReference(String propertyName, Object referenceValue, Collection<ValueObjectReferenceUpdate> targetList) {
        // Id-list properties are dropped before anything else, so neither masking nor renaming
        // applies to them.
        if (isIdListOfCollection(propertyName)) {
            return;
        }

        // The secret is replaced with "***" on the instance passed in, not on a copy. The update
        // therefore never holds the encrypted text, and every other holder of that same instance
        // sees the mask too.
        if (referenceValue instanceof EncryptedString) {
            ((EncryptedString) referenceValue).setEncryptedString("***");
        }

        // Strips a trailing single-digit list index (e.g. "items.0" -> "items")
        propertyName = propertyName.replaceAll("^(\\w+)(\\.\\d)$", "$1");

        // "items.12" and "a.b.0" reach this point unchanged, because the pattern requires a single
        // word, a dot and exactly one digit.
        targetList.add(new ValueObjectReferenceUpdate(propertyName, referenceValue));
    }

    /**
     * A missing field or an access failure is logged at debug level and returns null, and the
     * caller then skips the entry.
     */
    @Nullable
    private static Object getTargetObjectOfChange(IdEntity target, String propertyName, final String objectIdentifier) {
        try {
            final Object value;
            final Field field = getField(target.getClass(), propertyName);
            field.setAccessible(true);

            value = getObjectValueFromField(target, objectIdentifier, field);

            return value == null ? null : value;

        } catch (NoSuchFieldException | IllegalAccessException ignored) {
            LOGGER.debug("Can't process implicit reference change.");
            return null;
        }
    }

    /**
     * A field that is not a collection is returned as is, which may be null. A collection is
     * searched in iteration order, and the first element whose toString contains the id is
     * returned, or null if none matches.
     */
    private static Object getObjectValueFromField(IdEntity target, final String objectIdentifier, Field field) throws IllegalAccessException {
        final Object value = field.get(target);
        if (!(value instanceof Collection)) {
            return value;
        }

        Optional collectionValueOptional = Iterables.tryFind(Collection.class.cast(value), new Predicate() {
            @Override
            public boolean apply(Object input) {
                return input.toString().contains(objectIdentifier);
            }
        });
        return collectionValueOptional.orNull();
    }

    /**
     * find the field {@code fieldName} in class {@code clazz}.
     * Fields can be private.
     * The method looks in ancestors as well.
     *
     * @throws NoSuchFieldException if neither the class nor any ancestor declares the field
     */
    private static Field getField(Class clazz, String fieldName) throws NoSuchFieldException {
        // Recurses up through the superclasses. Above Object the superclass is null, and the last
        // NoSuchFieldException is rethrown.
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
     * Constructs a map: globalId to property name.
     * This map will allow retrieving the property names for a given globalId.
     */
    private static Multimap<String, String> composeGlobalIdToPropertyName(Diff entityDiff) {
        final Multimap<String, String> multimap = ArrayListMultimap.create();
        final List<CollectionChange> collectionChanges = entityDiff.getChangesByType(CollectionChange.class);

        // Every value added to or removed from a collection maps its text to the collection's
        // property name, whatever direction is being extracted.
        for (CollectionChange collectionChange : collectionChanges) {
            for (ContainerElementChange change : collectionChange.getChanges()) {
                if (change instanceof ValueAddOrRemove) {
                    final ValueAddOrRemove valueChange = (ValueAddOrRemove) change;
                    final Object objectAffected = valueChange.getValue();
                    final String globalId = objectAffected.toString();
                    final String propertyName = EntityDiffUtil.getPropertyName(collectionChange);
                    multimap.put(globalId, propertyName);
                }
            }
        }

        // A changed single reference maps both its old and its new target to the property, so one
        // map serves both additions and deletions.
        final List<ReferenceChange> referenceChanges = entityDiff.getChangesByType(ReferenceChange.class);
        for (ReferenceChange referenceChange : referenceChanges) {
            final String propertyName = referenceChange.getPropertyName();

            if (referenceChange.getLeft() != null) {
                multimap.put(referenceChange.getLeft().toString(), propertyName);
            }

            if (referenceChange.getRight() != null) {
                multimap.put(referenceChange.getRight().toString(), propertyName);
            }
        }

        return multimap;
    }

    /**
     * Mutable accumulator for the two result lists. The constructor copies the given lists into
     * fresh LinkedLists, and add appends another instance's entries in order.
     */
    private static class EntityAndValueObjectReferenceChanges {
        private final List<ReferenceUpdate> referenceUpdates = new LinkedList<>();
        private final List<ValueObjectReferenceUpdate> valueObjectReferences = new LinkedList<>();

        private EntityAndValueObjectReferenceChanges(List<ReferenceUpdate> referenceUpdates,
                                                     List<ValueObjectReferenceUpdate> valueObjectReferences) {
            this.referenceUpdates.addAll(referenceUpdates);
            this.valueObjectReferences.addAll(valueObjectReferences);
        }

        private EntityAndValueObjectReferenceChanges() {
        }

        private void add(EntityAndValueObjectReferenceChanges changes) {
            this.referenceUpdates.addAll(changes.referenceUpdates);
            this.valueObjectReferences.addAll(changes.valueObjectReferences);
        }
    }
}
