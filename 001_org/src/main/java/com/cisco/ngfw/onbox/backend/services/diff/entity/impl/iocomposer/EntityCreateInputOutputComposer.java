/*
 * Turns an entity creation into the diff input and the final result of the entity diff pipeline.
 * composeEntityDiffInput pairs the new entity with the output of createEmptyEntity in place of an
 * original. composeEntityDiffAnalyserResult then reshapes the diff output into an EntityCreate,
 * and adds an EntityUpdate when the new entity is an intrusion policy that has map updates.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.iocomposer;

import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffInput;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffOutput;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.diff.EntityCreate;
import com.cisco.ngfw.onbox.models.diff.EntityDiffAnalyserResult;
import com.cisco.ngfw.onbox.models.diff.EntityUpdate;
import com.cisco.ngfw.onbox.models.diff.ValueAdd;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.utils.IdEntityUtils;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class EntityCreateInputOutputComposer extends BaseEntityDiffInputOutputComposer implements EntityDiffInputOutputComposer {

    @Override
    public EntityDiffInput composeEntityDiffInput(IdEntity originalEntity, IdEntity updatedEntity) {
        // The originalEntity argument is never read; the before side is built from updatedEntity
        // by createEmptyEntity.
        IdEntity preparedOriginalEntity = this.createEmptyEntity(updatedEntity);
        // The name may be null, and it is passed on as is to the input and later to EntityCreate
        // and EntityUpdate.
        String entityName = IdEntityUtils.getNameOrNull(updatedEntity);
        @SuppressWarnings("unchecked")
        Class<? extends IdEntity> entityClass = (Class<? extends IdEntity>) updatedEntity.getClass();
        return new EntityDiffInput(entityName, EntityDiffInput.EntityDiffType.CREATE, entityClass, preparedOriginalEntity, updatedEntity);
    }

    @Override
    public EntityDiffAnalyserResult composeEntityDiffAnalyserResult(EntityDiffInput input, EntityDiffOutput output) {
        // Lists.transform returns a lazy view, so each read converts an element and later changes
        // to output.valueUpdates show through; EntityCreate and EntityUpdate share this same view.
        List<ValueAdd> valuesAdded = Lists.transform(output.valueUpdates, VALUE_UPDATE_TO_VALUE_CREATE);
        EntityCreate entityCreate =
                new EntityCreate(input.updatedEntity.getUuid(), input.updatedEntity.getKind(),
                        input.entityName, output.references.referencesAdded,
                        valuesAdded);

        EntityDiffAnalyserResult result = new EntityDiffAnalyserResult(entityCreate);
        // A created IntrusionPolicy with map updates is also reported as an update carrying those map updates
        if (IntrusionPolicy.class.isAssignableFrom(input.entityClass) && CollectionUtils.isNotEmpty(output.mapUpdates)) {
            // The update reuses the created entity's uuid, kind, name and added values, carries
            // both added and deleted references, and passes null in two argument positions.
            EntityUpdate entityUpdate = new EntityUpdate(input.updatedEntity.getUuid(), input.updatedEntity.getKind(),
                    input.entityName, output.references.referencesAdded, output.references.referencesDeleted,
                    null, valuesAdded, null, output.mapUpdates);
            result.setUpdated(entityUpdate);
        }
        return result;
    }
}
