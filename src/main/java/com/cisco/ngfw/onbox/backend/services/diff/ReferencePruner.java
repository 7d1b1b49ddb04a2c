package com.cisco.ngfw.onbox.backend.services.diff;

import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;

/**
 * Strips references deeper than a given level so diffs compare only the parts that were loaded.
 */
public interface ReferencePruner {

    /**
     * Removing entity and relationship references that have greater level than {@code levelsLeftToCleanup}.
     * If {@code pruneEntitiesWithNoUuid} is set, references to entities without a UUID are removed as well.
     */
    void pruneReferencesOnLevelMoreThan(Entity entity, int levelsLeftToCleanup, boolean pruneEntitiesWithNoUuid);

    /**
     * Creates a copy of the entity and remove entity and relationship references that have greater level
     * than {@code levelsLeftToCleanup}
     *
     * @see ReferencePruner#pruneReferencesOnLevelMoreThan(Entity, int, boolean)
     */
    <T extends IdEntity> T createCopyWithPrunedReferences(T relationship, int levelsLeftToCleanup, boolean pruneEntitiesWithNoUuid);

}
