/*
 * Turns value-object references that hold plain values into value updates, one per reference, each
 * named by its field plus a per-field index taken from the shared PropertyToIndexMap.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.value;

import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffUtil;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.references.ValueObjectReferenceUpdate;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;

import java.util.LinkedList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class PrimitiveChangesProcessor {

    public PrimitiveChangesProcessor() {
    }

    /**
     * The index is read before each update and incremented after it, so repeated updates for one
     * field are numbered 0, 1, 2 across this and any other call sharing the map.
     */
    public List<ValueUpdate> processPrimitiveChangeReferences(
            Iterable<ValueObjectReferenceUpdate> valueObjectReferenceUpdates,
            boolean considerAdditions,
            PropertyToIndexMap fieldNameToIndex) {
        List<ValueUpdate> result = new LinkedList<>();

        for (ValueObjectReferenceUpdate valueObjectRefUpdate : valueObjectReferenceUpdates) {
            // String.valueOf turns a null value object into the text "null".
            String value = String.valueOf(valueObjectRefUpdate.valueObject);

            int currentIndex = fieldNameToIndex.getCurrentIndexForProperty(valueObjectRefUpdate.fieldName);
            String fieldNameComposed = EntityDiffUtil.composeFieldName(currentIndex, valueObjectRefUpdate.fieldName);

            result.add(ValueChangesUtil.asValueUpdate(considerAdditions, fieldNameComposed, value));

            fieldNameToIndex.incrementPropIndex(valueObjectRefUpdate.fieldName);
        }

        return result;
    }
}
