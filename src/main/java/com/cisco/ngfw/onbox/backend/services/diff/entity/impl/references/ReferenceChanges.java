/*
 * Result holder for one reference extraction, with four lists: entity references added and
 * deleted, and value-object references added and deleted. The fields are final but the lists are
 * mutable. The package-private constructor stores the given lists without copying, so the caller
 * and this object share them.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.references;

import com.cisco.ngfw.onbox.models.diff.ReferenceUpdate;

import java.util.List;

public class ReferenceChanges {

    public final List<ReferenceUpdate> referencesAdded;
    public final List<ReferenceUpdate> referencesDeleted;
    public final List<ValueObjectReferenceUpdate> valueObjectReferencesAdded;
    public final List<ValueObjectReferenceUpdate> valueObjectReferencesDeleted;

    ReferenceChanges(List<ReferenceUpdate> referencesAdded,
                     List<ReferenceUpdate> referencesDeleted,
                     List<ValueObjectReferenceUpdate> valueObjectReferencesAdded,
                     List<ValueObjectReferenceUpdate> valueObjectReferencesDeleted) {
        this.referencesAdded = referencesAdded;
        this.referencesDeleted = referencesDeleted;
        this.valueObjectReferencesAdded = valueObjectReferencesAdded;
        this.valueObjectReferencesDeleted = valueObjectReferencesDeleted;
    }
}
