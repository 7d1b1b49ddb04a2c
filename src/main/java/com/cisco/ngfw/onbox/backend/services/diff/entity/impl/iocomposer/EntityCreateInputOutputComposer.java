/*
 * Prepares and packages the diff of an entity being created. The input pairs an empty entity
 * derived from the new one with the new entity, so every populated value shows up as a change. The
 * result turns those changes into additions. For intrusion policies with map insertions, it also
 * attaches an update.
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

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * Class for retrieving correct reference method and to compare actual changes between two passed entities
 * in the case when the Entity is just to be created
 */
@Component
public class EntityCreateInputOutputComposer extends BaseEntityDiffInputOutputComposer
        implements EntityDiffInputOutputComposer {

    @Override
    public EntityDiffInput composeEntityDiffInput(IdEntity originalEntity, IdEntity updatedEntity) {
        // originalEntity is not used: a create is always diffed against an empty instance that the
        // inherited createEmptyEntity builds from the entity being created.
        IdEntity preparedOriginalEntity = createEmptyEntity(updatedEntity);
        String entityName = IdEntityUtils.getNameOrNull(updatedEntity);

        @SuppressWarnings("unchecked")
        Class<? extends IdEntity> entityClass = (Class<? extends IdEntity>) updatedEntity.getClass();

        return new EntityDiffInput(entityName, EntityDiffInput.EntityDiffType.CREATE, entityClass,
                preparedOriginalEntity, updatedEntity);
    }

    @Override
    public EntityDiffAnalyserResult composeEntityDiffAnalyserResult(EntityDiffInput input, EntityDiffOutput output) {
        // Every value change counts as an addition, since the original side is empty.
        // Lists.transform returns a lazy view, so the conversion runs each time an element is
        // read. The same list is shared by the create and by the optional update below.
        List<ValueAdd> valuesAdded = Lists.transform(output.valueUpdates, VALUE_UPDATE_TO_VALUE_CREATE);

        EntityCreate entityCreate = new EntityCreate(
                input.updatedEntity.getUuid(),
                input.updatedEntity.getKind(),
                input.entityName,
                output.references.referencesAdded,
                valuesAdded
        );

        EntityDiffAnalyserResult result = new EntityDiffAnalyserResult(entityCreate);

        // A created intrusion policy with map insertions is additionally reported as an update
        // so that those map insertions are included.
        if (IntrusionPolicy.class.isAssignableFrom(input.entityClass) && CollectionUtils.isNotEmpty(output.mapUpdates)) {
            // Updated and deleted value lists are passed as null; the added values, both reference
            // lists and the map updates come from this diff.
            EntityUpdate entityUpdate = new EntityUpdate(
                    input.updatedEntity.getUuid(),
                    input.updatedEntity.getKind(),
                    input.entityName,
                    output.references.referencesAdded,
                    output.references.referencesDeleted,
                    null,
                    valuesAdded,
                    null,
                    output.mapUpdates);

            result.setUpdated(entityUpdate);
        }

        return result;
    }

}
