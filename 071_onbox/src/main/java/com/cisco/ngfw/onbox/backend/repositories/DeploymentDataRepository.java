/*
 * Builds a DeploymentData summary from several repositories: the count of pending changes, whether
 * any configuration issue is an error, the deployed checksum and the force-deployment flag. The
 * summary is cached under one fixed key for five minutes and served from the cache while it is
 * present. After a restore from backup with no pending changes, the count covers all deployed
 * entities, and that result is not cached. Creating the entity through this repository always
 * fails.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ConfigIssue;
import com.cisco.ngfw.onbox.models.ConfigIssueMessageType;
import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.models.DeployedConfigChecksum;
import com.cisco.ngfw.onbox.models.DeploymentData;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.NonUserData;
import com.cisco.ngfw.onbox.models.enums.BackupStateType;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DeploymentDataRepository extends OperationalEntityRepository<DeploymentData> {

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    ManagementEntityRepository managementEntityRepository;

    @Autowired
    DeployedConfigChecksumRepository deployedConfigChecksumRepository;

    @Autowired
    private DeploymentRepository deploymentRepository;

    @Autowired
    private ConfigIssueRepository configIssueRepository;

    @Autowired
    private NGFWCache cache;

    /**
     * Public set that holds only HAConfiguration.
     */
    public final static Set<Class<? extends ConfigEntity>> objectsToSkip = new HashSet<>(ImmutableList.of(HAConfiguration.class));
    private final static Logger logger = LoggerFactory.getLogger(DeploymentDataRepository.class);

    private DeploymentData loadCache() {
       // This reads the same fixed key that cache() writes, so any uuid passed to getEntity maps
       // to one shared summary.
       return (DeploymentData)cache.getKey("deployment-data");
    }

    private void cache(DeploymentData deploymentData) {
        // Entries are stored with a five-minute lifetime, so a cached summary can lag behind new
        // changes for up to that long.
        cache.setKey("deployment-data", deploymentData, 5, TimeUnit.MINUTES);
    }

    @Override
    public DeploymentData getEntity(String uuid, RepositoryParam<?> param) {
        DeploymentData cachedDeploymentData = loadCache();
        // A cached summary is returned without looking at uuid or param.
        if (Objects.nonNull(cachedDeploymentData)) return cachedDeploymentData;

        ConfigIssue configIssue = configIssueRepository.getEntity("default", new RepositoryParam<>().userName(""));
        // Only messages of type ERROR mark the configuration invalid; other message types leave
        // the flag false.
        boolean invalidConfiguration = configIssue.getConfigIssueMessages().stream().anyMatch(m -> m.getErrorType() == ConfigIssueMessageType.ERROR);

        DatabaseInfo databaseInfo = managementEntityRepository
                .getObjectByUuid(DatabaseInfo.class, "00000001-0000-0000-0000-000000000001", param);
        DeploymentData deploymentData = new DeploymentData();
        BackupStateType restoredFromBackup = databaseInfo.getRestoredFromBackup();
        // NonUserData entities are left out of the pending-change count.
        long count = configurationEntityRepository.calculateCountOfPendingChanges(param, new HashSet<>(Arrays.asList(new Class[]{NonUserData.class})));
        boolean isRestoredFromBackup = restoredFromBackup == BackupStateType.BACKUP_RESTORED ||
                restoredFromBackup == BackupStateType.BACKUP_RESTORED_NEW;
        // Example: after a restore with 0 pending changes and 250 DEPLOYED entities, the count
        // becomes 250, so everything is reported as needing deployment. If pending changes exist,
        // their count is kept.
        if (isRestoredFromBackup && (count <= 0)) {
            logger.debug("DB was restored from backup. Needs full deployment.");
            count = configurationEntityRepository.getCountByState(ConfigEntity.class, ObjectState.DEPLOYED, param);
        }
        deploymentData.setNumberOfObjectsToDeploy(count);
        deploymentData.setConfigError(invalidConfiguration);
        DeployedConfigChecksum checksum = deployedConfigChecksumRepository
                                        .getObjectByUuid(DeployedConfigChecksum.class,"7eeefb4b-f5f8-4a63-962e-de12edf5e4e6",param);
        if(checksum != null) deploymentData.setDeployedConfigChecksum(checksum);
        DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
        // With no deployment info, force deployment defaults to false.
        if(deploymentInfo != null){
            deploymentData.setForceDeployment(deploymentInfo.getForceDeployment());
        }
        else{
            deploymentData.setForceDeployment(false);
        }

        //Note: Do not cache when the DB is restored from backup because we dont want to hold for 5 minutes
        // before issuing a full deployment after restoring from backup.
        if (!isRestoredFromBackup) {
            // Summaries built after a restore are not cached, so a full deployment is not held
            // back by a stale entry for five minutes.
            cache(deploymentData);
        }
        return deploymentData;
    }

    @Override
    public DeploymentData createEntity(@NotNull final Class<DeploymentData> entityClass,
                                              @NotNull final DeploymentData newObject,
                                              @NotNull final RepositoryParam param) {
        logger.error("Invalid create operation:" + entityClass.getSimpleName());
        // DeploymentData is only computed, never created; every create call logs an error and
        // throws.
        throw new ApplicationException(new MessageData("VAL.invalidMethod",new String[]{"create() of DeploymentData"}));
    }
}
