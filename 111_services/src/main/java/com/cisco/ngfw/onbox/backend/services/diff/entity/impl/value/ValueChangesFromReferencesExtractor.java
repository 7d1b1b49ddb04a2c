/*
 * Splits deleted and added value-object reference updates by the runtime type of their value and
 * turns them into value and reference changes. Nested-entity references go to
 * NestedEntityChangesProcessor, CustomRelation references go to RelationshipChangesProcessor, and
 * primitive or enum values go to PrimitiveChangesProcessor. For each kind, deletions run before
 * additions. The processors' outputs are merged into one ValueChangesExtractorResult. A single
 * PropertyToIndexMap is passed through all six processor calls in that fixed order, so whatever
 * one call records is visible to the calls after it.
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
 * Extracts value changes from tracked value objects references (according of their types).
 */
@Component
public class ValueChangesFromReferencesExtractor {

    /**
     * The three processors are injected by Spring, and each handles one kind of value object
     * selected by the filters below.
     */
    @Autowired
    private NestedEntityChangesProcessor nestedEntityChangesProcessor;
    @Autowired
    private RelationshipChangesProcessor relationshipChangesProcessor;
    @Autowired
    private PrimitiveChangesProcessor primitiveChangesProcessor;

    /**
     * Each Iterable is traversed three times, once per type filter, so it must support repeated
     * iteration. Updates whose value is null, or matches none of the three kinds, are silently
     * dropped. The result takes the value changes, then the added references, then the deleted
     * references, in that argument order.
     */
    public ValueChangesExtractor.ValueChangesExtractorResult extractFromReferences(Iterable<ValueObjectReferenceUpdate> valueReferencesDeleted, Iterable<ValueObjectReferenceUpdate> valueReferencesAdded) {
        List<ValueUpdate> extractedValueChanges = new LinkedList<>();
        List<ReferenceUpdate> extractedReferencesAdded = new LinkedList<>();
        List<ReferenceUpdate> extractedReferencesDeleted = new LinkedList<>();

        // When entity has 2 properties of same types (booleans, nested entities)
        // Then it is difficult to distinguish which value has change
        // For that we have to store last known property index
        // So when we need to update property for class, we know exact index off field
        // (based on order in annotated field list)
        PropertyToIndexMap fieldNameToIndex = new PropertyToIndexMap();

        // The deleted pass uses considerAdditions false and feeds extractedReferencesDeleted. The
        // added pass uses true and feeds extractedReferencesAdded. Keeping this deleted-then-added
        // order for every kind keeps the shared index map consistent between passes.
        processNestedEntityReferences(valueReferencesDeleted, extractedValueChanges, extractedReferencesDeleted, false, fieldNameToIndex);
        processNestedEntityReferences(valueReferencesAdded, extractedValueChanges, extractedReferencesAdded, true, fieldNameToIndex);

        processRelationshipReferences(valueReferencesDeleted, extractedValueChanges, extractedReferencesDeleted, false, fieldNameToIndex);
        processRelationshipReferences(valueReferencesAdded, extractedValueChanges, extractedReferencesAdded, true, fieldNameToIndex);

        // Primitive changes produce only value updates, so no reference list is passed here.
        processPrimitiveReferences(valueReferencesDeleted, extractedValueChanges, false, fieldNameToIndex);
        processPrimitiveReferences(valueReferencesAdded, extractedValueChanges, true, fieldNameToIndex);

        return new ValueChangesExtractor.ValueChangesExtractorResult(extractedValueChanges, extractedReferencesAdded, extractedReferencesDeleted);
    }

    /**
     * Filters to NestedEntity values, then appends the processor's references and field value
     * updates to the caller's collections rather than replacing them.
     */
    private void processNestedEntityReferences(Iterable<ValueObjectReferenceUpdate> valueReferenceUpdates, Collection<ValueUpdate> targetValueUpdates, Collection<ReferenceUpdate> targetReferenceUpdates, boolean considerAdditions, PropertyToIndexMap fieldNameToIndex) {
        Collection<ValueObjectReferenceUpdate> nestedEntities = getOnlyNestedEntitiesReferencesFrom(valueReferenceUpdates);
        NestedEntityChangesProcessor.NestedEntityChanges nestedEntityChanges = nestedEntityChangesProcessor.processNestedEntityReferences(nestedEntities, considerAdditions, fieldNameToIndex);
        targetReferenceUpdates.addAll(nestedEntityChanges.references); // nested entity references
        targetValueUpdates.addAll(nestedEntityChanges.values); // nested entity field updates
    }

    /**
     * Same shape as the nested-entity step, but selects CustomRelation values and uses the
     * relationship processor.
     */
    private void processRelationshipReferences(Iterable<ValueObjectReferenceUpdate> valueReferenceUpdates, Collection<ValueUpdate> targetValueUpdates, Collection<ReferenceUpdate> targetReferenceUpdates, boolean considerAdditions, PropertyToIndexMap fieldNameToIndex) {
        Collection<ValueObjectReferenceUpdate> nestedEntities = getOnlyRelationshipReferencesFrom(valueReferenceUpdates);
        RelationshipChangesProcessor.RelationshipChanges relationshipChanges = relationshipChangesProcessor.processRelationshipReferences(nestedEntities, considerAdditions, fieldNameToIndex);
        targetReferenceUpdates.addAll(relationshipChanges.references); // relationship references
        targetValueUpdates.addAll(relationshipChanges.values); // relationship field updates
    }

    private void processPrimitiveReferences(Iterable<ValueObjectReferenceUpdate> valueReferenceUpdates, Collection<ValueUpdate> targetValueUpdates, boolean considerAdditions, PropertyToIndexMap fieldNameToIndex) {
        Collection<ValueObjectReferenceUpdate> primitiveReferences = getOnlyPrimitiveReferencesFrom(valueReferenceUpdates);
        List<ValueUpdate> primitiveValueUpdates = primitiveChangesProcessor.processPrimitiveChangeReferences(primitiveReferences, considerAdditions, fieldNameToIndex);
        targetValueUpdates.addAll(primitiveValueUpdates);
    }

    /**
     * An instanceof check is false for a null valueObject, so such updates never reach the
     * nested-entity processor.
     */
    private static Collection<ValueObjectReferenceUpdate> getOnlyNestedEntitiesReferencesFrom(Iterable<ValueObjectReferenceUpdate> valueReferenceUpdates) {
        List<ValueObjectReferenceUpdate> nestedReferences = new LinkedList<>();

        for (ValueObjectReferenceUpdate referenceUpdate : valueReferenceUpdates) {
            if (referenceUpdate.valueObject instanceof NestedEntity) {
                nestedReferences.add(referenceUpdate);
            }
        }
        return nestedReferences;
    }

    private static Collection<ValueObjectReferenceUpdate> getOnlyRelationshipReferencesFrom(Iterable<ValueObjectReferenceUpdate> valueReferenceUpdates) {
        List<ValueObjectReferenceUpdate> nestedReferences = new LinkedList<>();

        for (ValueObjectReferenceUpdate referenceUpdate : valueReferenceUpdates) {
            // Class.isInstance behaves like instanceof here, so a null value is excluded as well.
            if (CustomRelation.class.isInstance(referenceUpdate.valueObject)) {
                nestedReferences.add(referenceUpdate);
            }
        }
        return nestedReferences;
    }

    /**
     * This method filters out only primitive references
     *
     * @param valueReferenceUpdates all references
     * @return primitive references
     */
    private static Collection<ValueObjectReferenceUpdate> getOnlyPrimitiveReferencesFrom(Iterable<ValueObjectReferenceUpdate> valueReferenceUpdates) {
        List<ValueObjectReferenceUpdate> primitiveReferences = new LinkedList<>();

        for (ValueObjectReferenceUpdate reference : valueReferenceUpdates) {
            // Check if value of reference is primitive or enum
            if (ValueChangesUtil.isPrimitiveValue(reference.valueObject)) {
                primitiveReferences.add(reference);
            }
        }
        return primitiveReferences;
    }
}
