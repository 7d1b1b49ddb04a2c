/*
 * Prepares and packages the diff of an entity being deleted. The existing entity is compared with
 * an empty copy, and every value change becomes a value deletion in an EntityDelete that also
 * carries the deleted references.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.iocomposer;

import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffInput;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffOutput;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.diff.EntityDelete;
import com.cisco.ngfw.onbox.models.diff.EntityDiffAnalyserResult;
import com.cisco.ngfw.onbox.models.diff.ValueDelete;
import com.cisco.ngfw.onbox.utils.IdEntityUtils;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Class for retrieving correct reference method and to compare actual changes between two passed entities
 * in the case when the Entity is just to be deleted
 */
@Component
public class EntityDeleteInputOutputComposer extends BaseEntityDiffInputOutputComposer
        implements EntityDiffInputOutputComposer {

    @Override
    public EntityDiffInput composeEntityDiffInput(IdEntity originalEntity, IdEntity updatedEntity) {
        // Falls back to updatedEntity when no original is given, so a delete can be composed from
        // either argument; at least one of them must be non-null.
        IdEntity entityToCompose = Objects.isNull(originalEntity) ? updatedEntity : originalEntity;
        IdEntity preparedUpdatedEntity = createEmptyEntity(entityToCompose);
        String entityName = IdEntityUtils.getNameOrNull(entityToCompose);

        // The entity being deleted is the original side and the empty copy is the updated side,
        // the reverse of a create.
        return new EntityDiffInput(entityName, EntityDiffInput.EntityDiffType.DELETE, entityToCompose.getClass(),
                entityToCompose, preparedUpdatedEntity);
    }

    @Override
    public EntityDiffAnalyserResult composeEntityDiffAnalyserResult(EntityDiffInput input, EntityDiffOutput output) {
        List<ValueDelete> valuesDeleted = output.valueUpdates.stream()
                .map(VALUE_UPDATE_TO_VALUE_DELETE::apply)
                .collect(Collectors.toList());

        // Takes uuid and kind from originalEntity because the updated side is empty; only deleted
        // references are reported, not added ones.
        EntityDelete entityDelete = new EntityDelete(
                input.originalEntity.getUuid(),
                input.originalEntity.getKind(),
                input.entityName,
                valuesDeleted,
                output.references.referencesDeleted
        );

        return new EntityDiffAnalyserResult(entityDelete);
    }
}
