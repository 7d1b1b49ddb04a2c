/*
 * Contract for turning a JaVers diff of one entity class, together with lists of added and deleted
 * value-object references, into value updates plus added and deleted reference updates.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.value;

import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.references.ValueObjectReferenceUpdate;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.diff.ReferenceUpdate;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;

import java.util.List;

import org.javers.core.diff.Diff;

public interface ValueChangesExtractor {
    ValueChangesExtractorResult extract(
            Diff diff,
            Class<? extends IdEntity> entityClass,
            List<ValueObjectReferenceUpdate> valueObjectReferencesAdded,
            List<ValueObjectReferenceUpdate> valueObjectReferencesDeleted);

    /**
     * Holder for the three result lists; the constructor stores the lists as passed, without
     * copying them.
     */
    public static class ValueChangesExtractorResult {
        public final List<ValueUpdate> valueUpdates;
        public final List<ReferenceUpdate> referenceUpdatesAdded;
        public final List<ReferenceUpdate> referenceUpdatesDeleted;

        public ValueChangesExtractorResult(List<ValueUpdate> valueUpdates, List<ReferenceUpdate> referenceUpdatesAdded, List<ReferenceUpdate> referenceUpdatesDeleted) {
            this.valueUpdates = valueUpdates;
            this.referenceUpdatesAdded = referenceUpdatesAdded;
            this.referenceUpdatesDeleted = referenceUpdatesDeleted;
        }
    }
}
