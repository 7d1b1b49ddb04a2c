package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.references;

import com.cisco.ngfw.onbox.models.IdEntity;

import org.javers.core.diff.Diff;

/**
 * Interface for reference changes extractor
 */
public interface ReferenceChangesExtractor {

    /**
     * Extracts the reference changes from an {@link Diff entityDiff}
     *
     * @param entityDiff     a {@link Diff} which contains the changes between {@code originalEntity} and {@code updatedEntity}
     * @param originalEntity the original (i.e. the from of the diff)
     * @param updatedEntity  the updated (i.e. the to of the diff)
     * @return the reference changes between the original and the updated
     */
    public ReferenceChanges extract(Diff entityDiff, IdEntity originalEntity, IdEntity updatedEntity);
}
