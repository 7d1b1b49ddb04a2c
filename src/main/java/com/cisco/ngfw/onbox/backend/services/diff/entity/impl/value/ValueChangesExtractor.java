package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.value;

import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.references.ValueObjectReferenceUpdate;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.diff.MapUpdate;
import com.cisco.ngfw.onbox.models.diff.ReferenceUpdate;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.javers.core.diff.Diff;

/**
 * Extract value changes from javers diff and object references update
 */
public interface ValueChangesExtractor {
    /**
     * Property names that value-change extraction leaves out; the list is immutable, so callers
     * can read it but never add to it.
     */
    final List<String> VALUE_IGNORED_PROPERTIES = ImmutableList.of("nodeId", "orderIndex", "concreteType");

    /**
     * @param diff                        Javers Diff object
     * @param entityClass
     * @param valueObjectReferencesAdded  collection of added references
     * @param valueObjectReferencesDelete collection of deleted references
     * @return extracted result of value updates and references updates
     */
    ValueChangesExtractorResult extract(Diff diff, Class<? extends IdEntity> entityClass, List<ValueObjectReferenceUpdate> valueObjectReferencesAdded, List<ValueObjectReferenceUpdate> valueObjectReferencesDelete);

    /**
     * Result holder shared by both extractors. The fields are final but the lists are stored as
     * given, not copied. When built from references alone, mapUpdates is null.
     */
    class ValueChangesExtractorResult {
        public final List<MapUpdate> mapUpdates;
        public final List<ValueUpdate> valueUpdates;
        public final List<ReferenceUpdate> referenceUpdatesAdded;
        public final List<ReferenceUpdate> referenceUpdatesDeleted;

        /**
         * The constructor takes map updates first, but the field assignments run in a different
         * order. Check the argument order when calling it.
         */
        public ValueChangesExtractorResult(List<MapUpdate> mapUpdates, List<ValueUpdate> valueUpdates, List<ReferenceUpdate> referenceUpdatesAdded, List<ReferenceUpdate> referenceUpdatesDeleted) {
            this.valueUpdates = valueUpdates;
            this.referenceUpdatesAdded = referenceUpdatesAdded;
            this.referenceUpdatesDeleted = referenceUpdatesDeleted;
            this.mapUpdates = mapUpdates;
        }
    }
}
