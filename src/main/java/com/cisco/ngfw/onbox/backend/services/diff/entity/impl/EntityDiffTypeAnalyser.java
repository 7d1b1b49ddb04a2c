/*
 * Decides whether a pair of entity versions is a create, update or delete; either argument may be
 * null.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl;

import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffInput.EntityDiffType;
import com.cisco.ngfw.onbox.models.IdEntity;

import javax.annotation.Nullable;

public interface EntityDiffTypeAnalyser {

    EntityDiffType analyseEntityDiffType(@Nullable IdEntity originalEntity, @Nullable IdEntity updatedEntity);
}
