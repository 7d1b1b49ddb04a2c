/*
 * Turns lists of deleted and added value-object reference updates into value updates and reference
 * updates. It sorts them into three groups by the type of their value object and hands each group
 * to its own processor. Nested entities (NestedEntity) go first, then relationships
 * (CustomRelation), then primitive values. Within each group deleted references come before added
 * ones, with a flag telling the processor which side it has. All six processor calls share one
 * PropertyToIndexMap instance and write into the same result lists, so the call order decides the
 * order of entries in those lists.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.value;

import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.references.ValueObjectReferenceUpdate;
import com.cisco.ngfw.onbox.models.CustomRelation;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.diff.ReferenceUpdate;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Extracts value changes from references update
 */
@Component
public class ValueChangesFromReferencesExtractor {
    @Autowired
    private NestedEntityChangesProcessor nestedEntityChangesProcessor;
    @Autowired
    private RelationshipChangesProcessor relationshipChangesProcessor;
    @Autowired
    private PrimitiveChangesProcessor primitiveChangesProcessor;

    /**
     * Iterate over value reference and find difference
     */
    public ValueChangesExtractor.ValueChangesExtractorResult extractFromReferences(
            Iterable<ValueObjectReferenceUpdate> valueReferencesDeleted,
            Iterable<ValueObjectReferenceUpdate> valueReferencesAdded) {

        List<ValueUpdate> extractedValueChanges = new LinkedList<>();
        List<ReferenceUpdate> extractedReferencesAdded = new LinkedList<>();
        List<ReferenceUpdate> extractedReferencesDeleted = new LinkedList<>();
        // Created once per extraction and passed to all six processor calls, so any state it holds
        // is shared across both sides and all three groups rather than reset per group.
        PropertyToIndexMap fieldNameToIndex = new PropertyToIndexMap();

        // Extract [Object deleted, Object added] to nested entities
        processNestedEntityReferences(valueReferencesDeleted, extractedValueChanges,
                extractedReferencesDeleted, false, fieldNameToIndex);
        // Added nested entities run after the deleted ones with considerAdditions true, and their
        // references go to the added list.
        processNestedEntityReferences(valueReferencesAdded, extractedValueChanges,
                extractedReferencesAdded, true, fieldNameToIndex);

        // Extract [old and new value of moved POJO objects] to nested entity relationships
        processRelationshipReferences(valueReferencesDeleted, extractedValueChanges,
                extractedReferencesDeleted, false, fieldNameToIndex);
        processRelationshipReferences(valueReferencesAdded, extractedValueChanges,
                extractedReferencesAdded, true, fieldNameToIndex);

        //processing primitive references and extract value updates
        processPrimitiveReferences(valueReferencesDeleted, extractedValueChanges, false, fieldNameToIndex);
        // Primitive references yield only value updates, so no reference list is passed here.
        processPrimitiveReferences(valueReferencesAdded, extractedValueChanges, true, fieldNameToIndex);

        // mapUpdates is always null here; a caller must not read it without a null check, and
        // ValueChangesExtractorImpl takes its map updates from its finders instead.
        return new ValueChangesExtractor.ValueChangesExtractorResult(null, extractedValueChanges, extractedReferencesAdded, extractedReferencesDeleted);
    }

    private void processNestedEntityReferences(Iterable<ValueObjectReferenceUpdate> valueReferenceUpdates,
                                               Collection<ValueUpdate> targetValueUpdates,
                                               Collection<ReferenceUpdate> targetReferenceUpdates,
                                               boolean considerAdditions,
                                               PropertyToIndexMap fieldNameToIndex) {
        // The filter builds a new list, so the processor never receives the caller's iterable
        // itself.
        Collection<ValueObjectReferenceUpdate> nestedEntities = getOnlyNestedEntitiesReferencesFrom(valueReferenceUpdates);
        NestedEntityChangesProcessor.NestedEntityChanges nestedEntityChanges =
                nestedEntityChangesProcessor.processNestedEntityReferences(nestedEntities, considerAdditions, fieldNameToIndex);

        // Everything the processor returns is appended, so entries repeated across calls are kept
        // as they are.
        targetReferenceUpdates.addAll(nestedEntityChanges.references);
        targetValueUpdates.addAll(nestedEntityChanges.values);
    }

    private void processRelationshipReferences(Iterable<ValueObjectReferenceUpdate> valueReferenceUpdates,
                                               Collection<ValueUpdate> targetValueUpdates,
                                               Collection<ReferenceUpdate> targetReferenceUpdates,
                                               boolean considerAdditions,
                                               PropertyToIndexMap fieldNameToIndex) {
        // Extract [old and new value of moved POJO objects] to nested entity relationships
        Collection<ValueObjectReferenceUpdate> nestedEntities = getOnlyRelationshipReferencesFrom(valueReferenceUpdates);
        RelationshipChangesProcessor.RelationshipChanges relationshipChanges =
                relationshipChangesProcessor.processRelationshipReferences(nestedEntities, considerAdditions, fieldNameToIndex);

        targetReferenceUpdates.addAll(relationshipChanges.references);
        targetValueUpdates.addAll(relationshipChanges.values);
    }

    private void processPrimitiveReferences(Iterable<ValueObjectReferenceUpdate> valueReferenceUpdates,
                                            Collection<ValueUpdate> targetValueUpdates,
                                            boolean considerAdditions,
                                            PropertyToIndexMap fieldNameToIndex) {

        Collection<ValueObjectReferenceUpdate> primitiveReferences = getOnlyPrimitiveReferencesFrom(valueReferenceUpdates);
        List<ValueUpdate> primitiveValueUpdates =
                primitiveChangesProcessor.processPrimitiveChangeReferences(primitiveReferences, considerAdditions, fieldNameToIndex);

        targetValueUpdates.addAll(primitiveValueUpdates);
    }

    /**
     * Keeps references whose value object is a NestedEntity; a null value object fails instanceof
     * and is left out. The three filters are not exclusive, so an object that is both a
     * NestedEntity and a CustomRelation is handled by both processors.
     */
    private static Collection<ValueObjectReferenceUpdate> getOnlyNestedEntitiesReferencesFrom(
            Iterable<ValueObjectReferenceUpdate> valueReferenceUpdates) {
        List<ValueObjectReferenceUpdate> nestedReferences = new LinkedList<>();

        // Each input iterable is walked three times, once per filter, so it must support repeated
        // iteration; the Lists passed from ValueChangesExtractorImpl do.
        for (ValueObjectReferenceUpdate referenceUpdate : valueReferenceUpdates) {
            if (referenceUpdate.valueObject instanceof NestedEntity) {
                nestedReferences.add(referenceUpdate);
            }
        }

        return nestedReferences;
    }

    private static Collection<ValueObjectReferenceUpdate> getOnlyRelationshipReferencesFrom(
            Iterable<ValueObjectReferenceUpdate> valueReferenceUpdates) {
        List<ValueObjectReferenceUpdate> nestedReferences = new LinkedList<>();

        for (ValueObjectReferenceUpdate referenceUpdate : valueReferenceUpdates) {
            // Class.isInstance behaves like instanceof, also returning false for a null value
            // object.
            if (CustomRelation.class.isInstance(referenceUpdate.valueObject)) {
                nestedReferences.add(referenceUpdate);
            }
        }

        return nestedReferences;
    }

    private static Collection<ValueObjectReferenceUpdate> getOnlyPrimitiveReferencesFrom(
            Iterable<ValueObjectReferenceUpdate> valueReferenceUpdates) {
        List<ValueObjectReferenceUpdate> primitiveReferences = new LinkedList<>();
        for (ValueObjectReferenceUpdate reference : valueReferenceUpdates) {
            // Which values count as primitive is decided entirely by
            // ValueChangesUtil.isPrimitiveValue; a value that also matches one of the other two
            // filters is handled twice.
            if (ValueChangesUtil.isPrimitiveValue(reference.valueObject)) {
                primitiveReferences.add(reference);
            }
        }
        return primitiveReferences;
    }
}
