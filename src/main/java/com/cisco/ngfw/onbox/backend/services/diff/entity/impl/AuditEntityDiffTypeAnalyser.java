/*
 * Classifies a pair of entity versions by which side is null: (null, x) is a create, (x, y) an
 * update and (x, null) a delete. Because the delete check runs last and overrides, (null, null)
 * also comes out as DELETE.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl;

import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffInput.EntityDiffType;
import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.Objects;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class AuditEntityDiffTypeAnalyser implements EntityDiffTypeAnalyser {

    @Override
    public EntityDiffType analyseEntityDiffType(@Nullable IdEntity originalEntity, @Nullable IdEntity updatedEntity) {
        EntityDiffType entityDiffType = EntityDiffType.CREATE;

        if (isUpdateAction(originalEntity, updatedEntity)) {
            entityDiffType = EntityDiffType.UPDATE;
        }

        // Runs after the update check, so a missing updated entity always wins.
        if (isDeleteAction(updatedEntity)) {
            entityDiffType = EntityDiffType.DELETE;
        }

        return entityDiffType;
    }

    private boolean isUpdateAction(IdEntity originalEntity, IdEntity updatedEntity) {
        return Objects.nonNull(originalEntity) && Objects.nonNull(updatedEntity);
    }

    private boolean isDeleteAction(IdEntity updatedEntity) {
        return Objects.isNull(updatedEntity);
    }
}
