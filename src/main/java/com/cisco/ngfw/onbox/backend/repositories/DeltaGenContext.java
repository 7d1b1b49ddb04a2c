package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * Context which provides a reference the root {@link ConfigEntity} and
 * assorted helpful methods for obtaining entities.
 * </p>
 */
public abstract class DeltaGenContext {

    /**
     * The root entity and the incoming metadata are fixed when the context is built. The three
     * snort flags start false and can only be switched on, never back off.
     */
    private final ConfigEntity rootEntity;
    private final List<IncomingEntityMetadata> incomingEntityMetadataList;
    final RepositoryParam param;
    final ConfigurationEntityRepository configurationEntityRepository;
    private boolean shouldUpdateSnortExportedFlag;
    private boolean shouldUpdateSnortDeploymentFlag;
    private boolean shouldUpdateSnortFirewallFlag;

    /**
     * 构造函数
     *
     * @param rootEntity                    请求根节点
     * @param configurationEntityRepository configurationEntityRepository
     * @param incomingEntityMetadataList    变更的结点的属性
     * @param param                         RepositoryParam
     */
    public DeltaGenContext(
            ConfigEntity rootEntity,
            ConfigurationEntityRepository configurationEntityRepository,
            List<IncomingEntityMetadata> incomingEntityMetadataList,
            RepositoryParam param) {
        this.rootEntity = rootEntity;
        this.param = param;
        this.configurationEntityRepository = configurationEntityRepository;
        this.incomingEntityMetadataList = incomingEntityMetadataList;
    }

    public DeltaGenContext(
            ConfigEntity rootEntity,
            ConfigurationEntityRepository configurationEntityRepository,
            RepositoryParam param) {
        // With no metadata given, an empty immutable list is used, so the list is never null.
        this(rootEntity, configurationEntityRepository, Collections.emptyList(), param);
    }

    /**
     * 这个方法的实现根据子类有着迥异的区别
     * {@link DeploymentDeltaGenContext#fetchOriginalEntity}
     * {@link CrudDeltaGenContext#fetchOriginalEntity}
     *
     * @param entityType 待GET的类别
     * @param uuid       待GET元素的UUID
     */
    public abstract <T extends ConfigEntity> T fetchOriginalEntity(
            final Class<T> entityType,
            final String uuid);

    /**
     * Fetches most current entity from DB.
     * 这个方法的实现根据子类有着迥异的区别
     * {@link DeploymentDeltaGenContext#fetchLatestEntity(Class, String)}
     */
    public abstract <T extends ConfigEntity> T fetchLatestEntity(
            final Class<T> entityType,
            final String uuid);

    /**
     * Fetches most current entity from DB, loading the given number of reference levels.
     */
    public abstract <T extends ConfigEntity> T fetchLatestEntity(
            final Class<T> entityType,
            final String uuid,
            final int numRefLevels);

    /**
     * fetchDeployed 为 true 时取原始实体, 否则取最新实体
     */
    public <T extends ConfigEntity> T fetchEntity(
            final Class<T> entityType,
            final String uuid,
            final boolean fetchDeployed) {
        // True selects the original entity, whose meaning depends on the subclass (deploying or
        // deployed); false selects the latest entity.
        if (fetchDeployed) {
            return this.fetchOriginalEntity(entityType, uuid);
        } else {
            return this.fetchLatestEntity(entityType, uuid);
        }
    }

    /**
     * 取该类型的所有实体
     */
    public <T extends ConfigEntity> EntityList<T> fetchAllEntitiesOfType(Class<T> entityType) {
        return this.configurationEntityRepository.getAll(entityType, this.param);
    }

    /**
     * 取该类型的所有已部署实体
     */
    public <T extends ConfigEntity> Collection<T> fetchAllDeployedEntitiesOfType(Class<T> entityType) {
        return this.configurationEntityRepository.getAllDeployedObjectsOfType(entityType, this.param);
    }

    /**
     * 按 id 取 CEntity
     */
    public <T extends ConfigEntity> T fetchEntityById(final Class<T> entityType, Long id) {
        return this.configurationEntityRepository.getObjById(entityType, id, this.param);
    }

    public ConfigurationEntityRepository getConfigurationEntityRepository() {
        return configurationEntityRepository;
    }

    public ConfigEntity getRootEntity() {
        return rootEntity;
    }

    public RepositoryParam getParam() {
        return param;
    }

    public List<IncomingEntityMetadata> getIncomingEntityMetadataList() {
        // Returns a read-only view, so callers cannot change the metadata list. Changes to the
        // backing list still show through the view.
        return Collections.unmodifiableList(incomingEntityMetadataList);
    }

    /**
     * Marks that the Snort exported flag needs to be updated.
     */
    public void enableSnortExportedFlagUpdate() {
        // There is no way to reset this flag, so once enabled it stays on for the life of this
        // context.
        this.shouldUpdateSnortExportedFlag = true;
    }

    /**
     * Indicate if snort flag update is required for this context.
     *
     * @return true if update is required, false otherwise.
     */
    public boolean isSnortExportedFlagUpdateRequired() {
        return shouldUpdateSnortExportedFlag;
    }

    /**
     * Marks that the Snort deployment flag needs to be updated.
     */
    public void enableSnortDeploymentFlagUpdate() {
        shouldUpdateSnortDeploymentFlag = true;
    }

    /**
     * Indicate if snort flag update is required for this context.
     *
     * @return true if update is required, false otherwise.
     */
    public boolean isSnortDeploymentFlagUpdateRequired() {
        return shouldUpdateSnortDeploymentFlag;
    }

    /**
     * Marks that the Snort firewall flag needs to be updated.
     */
    public void enableSnortFirewallFlagUpdate() {
        shouldUpdateSnortFirewallFlag = true;
    }

    /**
     * Indicate if snort firewall flag update is required for this context.
     *
     * @return true if update is required, false otherwise.
     */
    public boolean isSnortFirewallFlagUpdateRequired() {
        return shouldUpdateSnortFirewallFlag;
    }

}
