/*
 * Contract each composer fulfils: build the diff input from the original and updated entity, then
 * turn that input together with the diff output into the analyser result.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.iocomposer;

import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffInput;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffOutput;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.diff.EntityDiffAnalyserResult;

/**
 * Turns the two states of an entity into the input of the diff, and the diff's output into the
 * result, for one kind of difference (create, update or delete).
 */
public interface EntityDiffInputOutputComposer {

    EntityDiffInput composeEntityDiffInput(IdEntity originalEntity, IdEntity updatedEntity);

    EntityDiffAnalyserResult composeEntityDiffAnalyserResult(EntityDiffInput input, EntityDiffOutput output);
}
