/*
 * Prepares and packages the diff of an existing entity being changed. Both entities pass through
 * unchanged. The result sorts the value changes by which side is null into additions, deletions
 * and updates. These are reported in one EntityUpdate together with added and deleted references
 * and map updates.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.iocomposer;

import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffInput;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffOutput;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.diff.EntityDiffAnalyserResult;
import com.cisco.ngfw.onbox.models.diff.EntityUpdate;
import com.cisco.ngfw.onbox.models.diff.ValueAdd;
import com.cisco.ngfw.onbox.models.diff.ValueDelete;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;
import com.cisco.ngfw.onbox.utils.IdEntityUtils;

import java.util.LinkedList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Class for retrieving correct reference method and to compare actual changes between two passed entities
 * in the case when the Entity is just to be updated
 */
@Component
public class EntityUpdateInputOutputComposer extends BaseEntityDiffInputOutputComposer
        implements EntityDiffInputOutputComposer {

    @Override
    public EntityDiffInput composeEntityDiffInput(IdEntity originalEntity, IdEntity updatedEntity) {
        // Name and class come from the updated entity, so a renamed entity is reported under its
        // new name.
        String entityName = IdEntityUtils.getNameOrNull(updatedEntity);

        @SuppressWarnings("unchecked")
        Class<? extends IdEntity> entityClass = (Class<? extends IdEntity>) updatedEntity.getClass();

        return new EntityDiffInput(entityName, EntityDiffInput.EntityDiffType.UPDATE, entityClass, originalEntity,
                updatedEntity);

    }

    @Override
    public EntityDiffAnalyserResult composeEntityDiffAnalyserResult(EntityDiffInput input, EntityDiffOutput output) {
        List<ValueAdd> valuesAdded = new LinkedList<>();
        List<ValueDelete> valuesDeleted = new LinkedList<>();
        List<ValueUpdate> valuesUpdated = new LinkedList<>();

        // A null new value is checked first, so a change with both values null is treated as a
        // deletion. For example: old 5, new null is deleted; old null, new 7 is added; old 5, new
        // 7 stays an update.
        for (ValueUpdate valueUpdate : output.valueUpdates) {
            if (valueUpdate.getNewValue() == null) {
                 valuesDeleted.add(VALUE_UPDATE_TO_VALUE_DELETE.apply(valueUpdate));
            } else if (valueUpdate.getOldValue() == null) {
                 valuesAdded.add(VALUE_UPDATE_TO_VALUE_CREATE.apply(valueUpdate));
            } else {
                 valuesUpdated.add(valueUpdate);
            }
        }

        // Uuid and kind are read from the updated entity, matching the name chosen in
        // composeEntityDiffInput.
        EntityUpdate entityUpdate = new EntityUpdate(
                input.updatedEntity.getUuid(),
                input.updatedEntity.getKind(),
                input.entityName,
                output.references.referencesAdded,
                output.references.referencesDeleted,
                valuesUpdated,
                valuesAdded,
                valuesDeleted,
                output.mapUpdates
        );

        return new EntityDiffAnalyserResult(entityUpdate);
    }

}
