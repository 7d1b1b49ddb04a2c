/*
 * Builds the read-only DeploymentData summary: objects pending deployment, whether config issues
 * contain errors, the deployed-config checksum and the force-deployment flag. getEntity serves a
 * cached copy for up to five minutes, and DeploymentDataCacheHandler drops that key on entity
 * changes. The pending count is committed config entities minus committed management users. After
 * a backup restore with nothing pending, the count becomes the number of DEPLOYED entities.
 * Creating a DeploymentData is refused.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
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
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserServiceType;
import com.cisco.ngfw.onbox.models.enums.BackupStateType;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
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

    /**
     * This is used to count the committed management users.
     */
    @Autowired
    private NgfwTemplate ngfwTemplate;

    @Autowired
    private NGFWCache cache;

    /**
     * Types excluded from the pending count; calculateCountOfPendingChanges adds the caller's
     * types to this static set before passing it as the exclusion list.
     */
    public static final Set<Class<? extends ConfigEntity>> objectsToSkip = new HashSet<>(
            ImmutableList.<Class<? extends ConfigEntity>>of(HAConfiguration.class));
    private static final Logger logger = LoggerFactory.getLogger(DeploymentDataRepository.class);

    private DeploymentData loadCache() {
        return (DeploymentData) cache.getKey("deployment-data");
    }

    private void cache(DeploymentData deploymentData) {
        // The entry expires after five minutes even when no entity change invalidates it.
        cache.setKey("deployment-data", deploymentData, 5, TimeUnit.MINUTES);
    }

    /**
     * Returns the cached summary whenever one is present, whatever uuid is passed; otherwise it
     * recomputes the summary from the repositories below.
     */
    @Override
    public DeploymentData getEntity(String uuid, RepositoryParam<?> param) {
        DeploymentData cachedDeploymentData = loadCache();
        if (Objects.nonNull(cachedDeploymentData))
            return cachedDeploymentData;

        ConfigIssue configIssue = configIssueRepository.getEntity("default", new RepositoryParam().userName(""));
        // Only errors count as a configuration error.
        boolean invalidConfiguration = configIssue.getConfigIssueMessages().stream().
                anyMatch(m -> m.getErrorType() == ConfigIssueMessageType.ERROR);
        // DatabaseInfo records whether the database was restored from a backup.
        DatabaseInfo databaseInfo = managementEntityRepository
                .getObjectByUuid(DatabaseInfo.class, "00000001-0000-0000-0000-000000000001", param);
        DeploymentData deploymentData = new DeploymentData();

        BackupStateType restoredFromBackup = databaseInfo.getRestoredFromBackup();

        // Changes to NonUserData are left out of the pending count.
        long count = calculateCountOfPendingChanges(param, new HashSet(Arrays.asList(NonUserData.class)));

        boolean isRestoredFromBackup = (restoredFromBackup == BackupStateType.BACKUP_RESTORED || restoredFromBackup == BackupStateType.BACKUP_RESTORED_NEW);
        /* If DB is restored and nothing is pending, need full deployment. Otherwise, no change for deployment.*/
        if (isRestoredFromBackup && count <= 0) {
            logger.debug("DB was restored from backup. Needs full deployment.");
            // For example, a restored database with 0 pending changes and 40 deployed entities
            // reports 40 objects to deploy.
            count = configurationEntityRepository.getCountByState(ConfigEntity.class, ObjectState.DEPLOYED, param);
        }

        deploymentData.setNumberOfObjectsToDeploy(count);
        deploymentData.setConfigError(invalidConfiguration);

        // Fixed uuid of the singleton checksum; the checksum repository returns its deployed copy
        // when one exists.
        DeployedConfigChecksum checksum = deployedConfigChecksumRepository
                .getObjectByUuid(DeployedConfigChecksum.class, "7eeefb4b-f5f8-4a63-962e-de12edf5e4e6", param);
        if (checksum != null) {
            deploymentData.setDeployedConfigChecksum(checksum);
        }

        DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
        // Without a DeploymentInfo record, force deployment defaults to false.
        if (deploymentInfo != null) {
            deploymentData.setForceDeployment(deploymentInfo.getForceDeployment());
        } else {
            deploymentData.setForceDeployment(Boolean.FALSE);
        }
        
        // A summary computed after a restore is not cached, so every call in that state recomputes
        // it.
        if(!isRestoredFromBackup) {
            cache(deploymentData);
        }

        return deploymentData;
    }

    @Override
    public DeploymentData createEntity(
            @NotNull Class<DeploymentData> entityClass, @NotNull DeploymentData newObject,
            @NotNull RepositoryParam param) {
        // DeploymentData is derived from other records, so create always fails with an
        // invalid-method message.
        logger.error("Invalid create operation:" + entityClass.getSimpleName());
        throw new ApplicationException(
                new MessageData("VAL.invalidMethod", new String[] { "create() of DeploymentData" }));
    }

    /**
     * Counts committed config entities whose types are outside the skip set, then subtracts
     * committed users whose service types include MGMT. For example, 12 committed entities and 2
     * such users give 10. A null or empty query result counts as zero users.
     */
    public long calculateCountOfPendingChanges(RepositoryParam<?> param,
                                                @NotNull Set<Class<? extends ConfigEntity>> typesToSkip) {
        /* Changes to the skipped types are not counted. */

        if (null != typesToSkip && typesToSkip.size() > 0) {
            objectsToSkip.addAll(typesToSkip);
        }
        long committedConfigEntitiesCount = configurationEntityRepository.getCountByStateExcludingObjects(ConfigEntity.class,
                ObjectState.COMMITTED, objectsToSkip, param);
        
        /* Get committed user entities count */
        String userCountByServiceType = "MATCH(u:%s {objectState:{objectstate}}) "
        		+ "WHERE {userServiceType} IN u.userServiceTypes " 
        		+ "RETURN COUNT(u) AS c";
        // These values fill the {objectstate} and {userServiceType} placeholders, while
        // String.format inserts the simple name of User as the node label.
        Map<String, Object> parameterMap = ImmutableMap.of("objectstate", ObjectState.COMMITTED, "userServiceType", UserServiceType.MGMT);
        String query = String.format(userCountByServiceType, User.class.getSimpleName());
        Iterable<Long> queryResult = Optional.ofNullable(ngfwTemplate.query(Long.class, query, parameterMap))
                .orElse(Collections.emptyList());
        long committedMgmtUsersCount = Iterables.getFirst(queryResult, 0L);
        
        /* committed mgmt users are being excluded from deployment. Don't include them in the countOfPendingChanges */
        return committedConfigEntitiesCount - committedMgmtUsersCount;
    }
}
