/*
 * Classifies the change between two versions of an entity as CREATE, UPDATE or DELETE. For a
 * ConfigEntity pair, the decision reads the action on the updated entity's Predecessor and the
 * objectState of both sides; for other IdEntity types it only looks at which side is null. DELETE
 * overrides UPDATE, and CREATE is the fallback.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.Predecessor;

import java.util.Objects;
import java.util.function.BiPredicate;

import org.springframework.stereotype.Component;

/**
 * Implementation of diff type analyser focused on entities specified for NetWork Management System (NMS) requests
 */
@SuppressWarnings("unused")
@Component
public class PendingChangesEntityDiffTypeAnalyser implements EntityDiffTypeAnalyser {

	/* NMS Configuration Request actions are stored in "Predecessor" field */
	private final BiPredicate<ConfigEntity, ConfigEntity> isEditActionType = (original, updated) -> hasPredecessorByActionType(updated, ActionType.EDIT);
	/**
	 * Together with isDeployedOrDeployingState, this flags an update when the original has any
	 * objectState and the updated one has none.
	 */
	private final BiPredicate<ConfigEntity, ConfigEntity> isUndefinedState = (original, updated) -> Objects.isNull(updated.getObjectState());
	private final BiPredicate<ConfigEntity, ConfigEntity> isDeployedOrDeployingState = (original, updated) -> Objects.nonNull(original.getObjectState());

	@Override
	public EntityDiffInput.EntityDiffType analyseEntityDiffType(final IdEntity originalEntity, final IdEntity updatedEntity) {
		// Example: original is a ConfigEntity and updated is null. isUpdateAction falls through to
		// the null check and returns false, then isDeleteAction sees a non-ConfigEntity and
		// returns true, giving DELETE. With original null and a ConfigEntity updated that has no
		// DEL predecessor, the result stays CREATE.
		EntityDiffInput.EntityDiffType entityDiffType = EntityDiffInput.EntityDiffType.CREATE;
		if (isUpdateAction(originalEntity, updatedEntity)) {
			entityDiffType = EntityDiffInput.EntityDiffType.UPDATE;
		}
		// Checked after the update test so a DEL predecessor wins even when the pair also counts
		// as an update.
		if (isDeleteAction(updatedEntity)) {
			entityDiffType = EntityDiffInput.EntityDiffType.DELETE;
		}
		return entityDiffType;
	}

	private boolean isUpdateAction(final IdEntity originalEntity, final IdEntity updatedEntity) {
		if (originalEntity instanceof ConfigEntity && updatedEntity instanceof ConfigEntity) {
			final ConfigEntity updatedConfigEntity = (ConfigEntity) updatedEntity;
			final ConfigEntity originalConfigEntity = (ConfigEntity) originalEntity;
			return isEditActionType                         // Explicit "EDIT" ActionType specified in Predecessor
				.or(isDeployedOrDeployingState.and(isUndefinedState))     // implicitUpdate of non-modifiable entity
				.test(originalConfigEntity, updatedConfigEntity);
		}
		// Reached when either side is not a ConfigEntity, null included: any two non-null entities
		// count as an update.
		return Objects.nonNull(originalEntity) && Objects.nonNull(updatedEntity);
	}

	private boolean isDeleteAction(final IdEntity updatedEntity) {
		final boolean updatedDeleted;
		if (updatedEntity instanceof ConfigEntity) {
			updatedDeleted = hasPredecessorByActionType((ConfigEntity) updatedEntity, ActionType.DEL);
		} else {
			updatedDeleted = Objects.isNull(updatedEntity);
		}
		return updatedDeleted;
	}

	/**
	 * False when there is no Predecessor.
	 */
	private boolean hasPredecessorByActionType(final ConfigEntity entity, final ActionType actionType) {
		final Predecessor predecessor = entity.getPredecessor();
		return Objects.nonNull(predecessor) && predecessor.getAction() == actionType;
	}

}
