package com.cisco.ngfw.onbox.backend.services.diff.entity;

import com.cisco.ngfw.onbox.models.diff.EntityUpdate;

public class EntityDifferenceAnalyserUtil {
    private EntityDifferenceAnalyserUtil() {
        // No instance is needed for a util class
    }

    /**
     * Returns whether the diff between the old and new entities has any changes
     * in scalar properties or involved references.
     *
     * @param entityDiff the diff between the old and new entities
     * @return true if there is a difference between the entities
     */
    public static boolean hasAnyChanges(EntityUpdate entityDiff) {
        // False only when all five lists are empty; any single added, updated or deleted value or
        // reference counts as a change. Each list must be non-null.
        return !(entityDiff.getValuesUpdated().isEmpty()
                 && entityDiff.getValuesAdded().isEmpty()
                 && entityDiff.getValuesDeleted().isEmpty()
                 && entityDiff.getReferencesDeleted().isEmpty()
                 && entityDiff.getReferencesAdded().isEmpty());
    }
}
