package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.List;
import java.util.Optional;

/**
 * <p>
 * {@link DeltaGenContext} implementation that provides an context for
 * CRUD operations (create, modify, delete).  This
 * fetches entities which have not yet been deployed
 * </p>
 */
public class CrudDeltaGenContext extends DeltaGenContext {

    /**
     * Snapshot of the entity before the current CRUD operation. It stays null until set, and the
     * getter wraps it in an Optional.
     */
    private ConfigEntity entityBeforeOperation;

    public CrudDeltaGenContext(
            ConfigEntity rootEntity,
            ConfigurationEntityRepository configurationEntityRepository,
            List<IncomingEntityMetadata> incomingEntityMetadataList,
            RepositoryParam param) {
        super(rootEntity, configurationEntityRepository, incomingEntityMetadataList, param);
    }

    public CrudDeltaGenContext(ConfigEntity rootEntity,
                               ConfigurationEntityRepository configurationEntityRepository,
                               RepositoryParam param) {
        super(rootEntity, configurationEntityRepository, param);
    }

    /**
     * For CRUD fetch the deploying entity state, falling back to the deployed one.
     *
     * @param entityType class of the entity
     * @param uuid uuid of the entity
     */
    @Override
    public <T extends ConfigEntity> T fetchOriginalEntity(Class<T> entityType, String uuid) {
        // The deploying (pending) state takes priority; the deployed state is used only when no
        // deploying copy exists. The result is null if neither exists.
        T result = this.configurationEntityRepository.getDeployingObjectByUuid(entityType, uuid, this.param);
        if (result != null) {
            return result;
        } else {
            return this.configurationEntityRepository.getDeployedObjectByUuid(entityType, uuid, this.param);
        }
    }

    /**
     * Uses {@link #configurationEntityRepository} to fetch the most current entity.  In the case of CRUD we use the
     * getObjectByUuid method.
     *
     * @param entityType class of the entity
     * @param uuid uuid of the entity
     */
    @Override
    public <T extends ConfigEntity> T fetchLatestEntity(Class<T> entityType, String uuid) {
        // Reads through the same param as the rest of the context, so the reference depth comes
        // from that param.
        return this.configurationEntityRepository.getObjectByUuid(entityType, uuid, this.param);
    }

    /**
     * Uses {@link #configurationEntityRepository} to fetch the most current entity.  In the case of CRUD we use the
     * getObjectByUuid method.
     *
     * @param entityType class of the entity
     * @param uuid uuid of the entity
     * @param numRefLevels number of reference levels to load
     */
    @Override
    public <T extends ConfigEntity> T fetchLatestEntity(Class<T> entityType, String uuid, int numRefLevels) {
        // Copies the param so that the depth override does not change the shared context param.
        RepositoryParam repositoryParam = RepositoryParam.fromRepositoryParam(getParam()).numRefLevels(numRefLevels);
        return this.configurationEntityRepository.getObjectByUuid(entityType, uuid, repositoryParam);
    }

    public Optional<ConfigEntity> getEntityBeforeOperation() {
        return Optional.ofNullable(entityBeforeOperation);
    }

    public void setEntityBeforeOperation(ConfigEntity entityBeforeOperation) {
        this.entityBeforeOperation = entityBeforeOperation;
    }
}
