/*
 * Pairs the reference changes and the value updates found for one entity; the constructor stores
 * both as given, without copying, in public final fields.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl;

import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.references.ReferenceChanges;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;

import java.util.List;

public class EntityDiffOutput {

    public final ReferenceChanges references;
    public final List<ValueUpdate> valueUpdates;

    public EntityDiffOutput(ReferenceChanges references, List<ValueUpdate> valueUpdates) {
        this.references = references;
        this.valueUpdates = valueUpdates;
    }
}
