/*
 * Resolves entities for deployment delta generation. The original state is always the deployed
 * copy, while the latest state prefers the deploying copy and falls back to the deployed one. The
 * two-argument latest fetch delegates to the three-argument one with the context's own reference
 * depth, so both share one lookup and one deletion check.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.relations.ActionType;

/**
 * DeploymentDelta context helps fetching entities.
 * It fetches deploying or deployed entities from DB.
 */
public class DeploymentDeltaGenContext extends DeltaGenContext {

    public DeploymentDeltaGenContext(
            ConfigEntity rootEntity,
            ConfigurationEntityRepository configurationEntityRepository,
            RepositoryParam param) {
        super(rootEntity, configurationEntityRepository, param);
    }

    @Override
    public <T extends ConfigEntity> T fetchOriginalEntity(Class<T> entityType, String uuid) {
        return this.configurationEntityRepository.getDeployedObjectByUuid(entityType, uuid, this.param);
    }

    @Override
    public <T extends ConfigEntity> T fetchLatestEntity(Class<T> entityType, String uuid) {
        return fetchLatestEntity(entityType, uuid, this.param.getNumRefLevels());
    }

    @Override
    public <T extends ConfigEntity> T fetchLatestEntity(Class<T> entityType, String uuid, int numRefLevels) {
        RepositoryParam repositoryParam = RepositoryParam.fromRepositoryParam(getParam()).numRefLevels(numRefLevels);
        T result = this.configurationEntityRepository.getDeployingObjectByUuid(entityType, uuid, repositoryParam);
        // With no deploying copy, the deployed copy is returned as is, without the predecessor
        // check below.
        if (result == null) {
            return this.configurationEntityRepository.getDeployedObjectByUuid(entityType, uuid, repositoryParam);
        }
        // A deploying copy whose predecessor is marked DEL counts as deleted, so callers get null
        // even though a deploying copy exists.
        if (result.getPredecessor() != null && result.getPredecessor().getAction() == ActionType.DEL) {
            // entity was deployed(created), modified(changed status to edited) and
            // then was marked for delete
            return null;
        }
        return result;
    }
}
