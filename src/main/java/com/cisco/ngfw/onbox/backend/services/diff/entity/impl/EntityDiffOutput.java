/*
 * Carries the result of one entity diff: reference changes plus value and map updates, in final
 * fields assigned once in the constructor. The lists are stored as passed, so later changes to
 * them show through.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl;

import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.references.ReferenceChanges;
import com.cisco.ngfw.onbox.models.diff.MapUpdate;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;

import java.util.List;

public class EntityDiffOutput {

    public final ReferenceChanges references;

    public final List<ValueUpdate> valueUpdates;

    public final List<MapUpdate> mapUpdates;

    public EntityDiffOutput(ReferenceChanges references, List<ValueUpdate> valueUpdates, List<MapUpdate> mapUpdates) {
        this.references = references;
        this.valueUpdates = valueUpdates;
        this.mapUpdates = mapUpdates;
    }
}
