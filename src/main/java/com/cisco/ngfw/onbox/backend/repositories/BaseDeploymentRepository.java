/*
 * Declares the repository contract for deployment bookkeeping: methods that move config entities
 * between deployment states (marked, per-instance deploying or deployed, completed, aborted) and
 * methods that read, add, update and remove DeploymentStatus records. Every method carries a
 * ReadLock or WriteLock annotation with the same 1800000 ms (30-minute) timeout, far longer than
 * the 30-second one in ConfigurationEntityRepository; every status read takes the read lock and
 * every state change or status write takes the write lock.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentStatusMessage;

import java.util.Collection;
import java.util.Set;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.transaction.annotation.Transactional;

public interface BaseDeploymentRepository
{
    // 30 minutes
    long DEFAULT_LOCK_TIMEOUT = 1800000L;

    int TOTAL_DEPLOYMENT_HISTORY = 50;

    /**
     * Cypher-style template whose %s must be filled, for example with String.format, with a
     * predicate on n; only nodes still COMMITTED match, so they move to DEPLOYING and their count
     * comes back as c, and a rerun over the same nodes counts zero.
     */
    String CHANGE_STATE_FROM_COMMITTED_TO_DEPLOYING =
            "MATCH (n {objectState:'COMMITTED'}) WHERE %s SET n.objectState='DEPLOYING' RETURN COUNT(n) AS c";
    
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    int markObjectsForDeployment();

    /**
     * This overload takes a set of entity types, and the next method takes the same kind of set as
     * types to exclude.
     */
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    int markObjectsForDeployment(Set<Class <? extends ConfigEntity>> entityTypes);

    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    int markObjectsForDeploymentWhileExcludingTypes(Set<Class <? extends ConfigEntity>> entityTypes);

    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    int markObjectsForDeploymentCompleted();

    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    int markObjectsForDeploymentCompleted(int deploymentId);

    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    <T extends ConfigEntity> int markInstanceDeploying(T instance, RepositoryParam repositoryParam);

    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    <T extends ConfigEntity> int markInstanceDeployed(T instance, RepositoryParam repositoryParam);

    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    int markObjectsForDeploymentAborted();

    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    int markObjectsForDeploymentAborted(int deploymentId);

    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    DeploymentStatus getDeploymentStatus(long deploymentVersion);

    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    DeploymentStatus getDeploymentStatusByUuid(@NotEmpty String deploymentUuid);

    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    Collection<DeploymentStatus> getAllDeploymentStatuses();

    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    Collection<DeploymentStatus> getAllDeploymentStatuses(DeploymentStatus.DeploymentState state);

    @Transactional
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    DeploymentStatus getDeploymentStatusByDeploymentId(long objectId);

    /**
     * The Class argument binds T, so the caller gets back the same DeploymentStatus subtype it
     * passed in.
     */
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    <T extends DeploymentStatus> T addDeploymentStatus(Class<T> tClass, T deploymentStatus);

    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    void removeDeploymentStatusByUuid(String uuid);

    @Transactional
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    Collection<DeploymentStatus> getIncompleteDeploymentStatuses();

    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    DeploymentStatus updateDeploymentStatus(DeploymentStatus deploymentStatus);

    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    DeploymentStatus addMessageToDeploymentStatus(DeploymentStatusMessage deploymentStatusMessage, Long deploymentStatusId);
}
