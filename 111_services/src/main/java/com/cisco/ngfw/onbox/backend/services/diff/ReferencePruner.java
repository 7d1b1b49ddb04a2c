/*
 * Declares the single pruning operation that trims an entity's references beyond a given depth.
 */
package com.cisco.ngfw.onbox.backend.services.diff;

import com.cisco.ngfw.onbox.models.Entity;

public interface ReferencePruner {
	public void pruneReferencesOnLevelMoreThan(Entity configEntity, int numberOfLevels, boolean recursiveRemoveEndUUIDsOnly);
}
