/*
 * Stores job-history records in the Neo4j graph, queries them by status or by schedule uuid and
 * status, blocks deletion of active ones, and changes their status. At startup
 * orderedPostConstruct runs one hand-managed transaction that cleans up histories left behind by a
 * restart or by a backup restore. After a restore it deletes in-progress histories, fails queued
 * ones with no JobExecution, ensures a restore history exists and clears the deployed-config
 * checksum. After a plain restart it fails in-progress and orphaned queued histories and re-queues
 * an interrupted HA config import. Every status change goes through setJobHistoryStatus, which
 * stamps the end time for terminal states and saves the entity.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.factories.ManagementEntityFactory;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.JobExecutionAuditUtils;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.backuprestore.BackupRestoreUtils;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.deployment.AuditDeploymentEventComposer;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.util.DateUtils;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.backend.repositories.util.ScheduledInterface;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.external.watcher.HandleChangeEvent;
import com.cisco.ngfw.onbox.models.DeployedConfigChecksum;
import com.cisco.ngfw.onbox.models.HaConfigSyncImmediate;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryDeployment;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.JobHistoryEntity.JobHistoryStatus;
import com.cisco.ngfw.onbox.models.JobHistoryHaConfigSync;
import com.cisco.ngfw.onbox.models.JobHistoryRestore;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditProcessStatus;
import com.cisco.ngfw.onbox.models.enums.BackupStateType;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.neo4j.ogm.cypher.ComparisonOperator;
import org.neo4j.ogm.cypher.Filter;
import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * S bounds the job-history subtype that queries return and status setters accept. Callers pass
 * JobHistoryEntity.class cast to Class<S>, so queries match every history label rather than one
 * subtype.
 */
@Component("JobHistoryEntityRepository")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Order(2)
public class JobHistoryEntityRepository<S extends JobHistoryEntity> extends ManagementEntityRepositoryImpl implements ScheduledInterface {
    private static final Logger logger = LoggerFactory.getLogger(JobHistoryEntityRepository.class);
    @Autowired
    protected NgfwTemplate template;

    @Autowired
    protected PlatformTransactionManager txManager;

    @Autowired
    BackupRestoreUtils backupRestoreUtils;

    @Autowired
    ManagementEntityFactory managementEntityFactory;

    @Autowired
    ManagementEntityRepository managementEntityRepository;

    @Autowired
    private Neo4jLabelsProvider neo4jLabelsProvider;

    @Autowired
    SystemDefinedConfigEntityRepository systemDefinedConfigEntityRepository;

    @Autowired
    DeployedConfigChecksumRepository deployedConfigChecksumRepository;

    /**
     * Repository used to queue a new HaConfigSyncImmediate task when a previous HA config import
     * was cut off by a restart.
     */
    @Autowired
    private HaConfigSyncImmediateRepository dbImportImmediateRepository;

    /**
     * Optional bean, injected only when a bean qualified as mgmtIp exists. It is notified once the
     * post-restore cleanup has finished.
     */
    @Autowired(required=false)
    @Qualifier("mgmtIp")
    HandleChangeEvent cliSyncIPEventHandler;

    @Autowired
    private AuditService auditService;

    @Autowired
    private AuditDeploymentEventComposer auditDeploymentEventComposer;

    /**
     * %s is filled with the entity's label string. Results come back oldest first by
     * startDateTime, so loops over them handle earlier jobs before later ones.
     */
    private static final String findJobHistoryByStatusFmt =
            "MATCH (n:%s) " +
                    "WHERE n.status = { status } " +
                    "RETURN n  ORDER BY n.startDateTime";

    /**
     * Removes only finished histories (FAILED or SUCCESS), so queued and in-progress ones survive
     * a bulk delete. DETACH DELETE also drops the node's relationships, because a node that still
     * has relationships cannot be deleted on its own.
     */
    private static final String deleteAllJobHistoryQuery =
            "MATCH (n:%s)" +
                    " WHERE n.status = 'FAILED' OR n.status = 'SUCCESS'" +
                    " DETACH DELETE n";

    /**
     * The parameter map passed with this query must carry both the status and scheduleUuid keys.
     */
    private static final String findJobHistoryByScheduleUuidAndStatusFmt =
            "MATCH (n:%s) " +
                    "WHERE n.status = { status } " +
                    "AND n.scheduleUuid = { scheduleUuid } " +
                    "RETURN n";

    /**
     * Labels come from the provider for the given class, so subtypes stored under extra labels
     * still match. The result is copied into a new mutable list.
     */
    @Transactional
    public List<S> findJobHistoryByStatus(Class<S> entityClass, JobHistoryStatus status) {
        final Map<String, Object> parameterMap =
                Collections.singletonMap("status", status);
        final String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
        final String query = String.format(findJobHistoryByStatusFmt, queryLabels);

        return Lists.newArrayList(ngfwTemplate.query(entityClass, query, parameterMap));
    }


    @Override
    public <T extends ManagementEntity> void delete(@NotNull Class<T> entityClass,
                                                    @NotNull String uuid,
                                                    @NotNull RepositoryParam<?> repositoryParam) {
        // getOnlyElement with a null default yields null when nothing matches, but throws if more
        // than one node shares the uuid.
        final T existingObject = (T) Iterables.getOnlyElement(ngfwTemplate.loadAll(entityClass,
                new Filter("uuid", ComparisonOperator.EQUALS, uuid)),
                null);
        if (existingObject == null) {
            logger.error("Attempting to delete an object using an invalid uuid");
            throw new ValidationException("VAL.invalidUuid", new String[]{uuid});
        }

        // A running or waiting job keeps its history, so IN_PROGRESS and QUEUED records are
        // rejected with an invalid-action error instead of being deleted.
        if (((JobHistoryEntity)existingObject).getStatus() == JobHistoryStatus.IN_PROGRESS
                || ((JobHistoryEntity)existingObject).getStatus() == JobHistoryStatus.QUEUED) {
            logger.error("Invalid action: DELETE");
            throw new ValidationException("VAL.invalidAction", new String[]{ActionType.DEL.toString()});
        }

        logger.debug("Deleting JobHistory:" + ((JobHistoryEntity)existingObject).getClass().getSimpleName());
        this.ngfwTemplate.delete(existingObject);
    }

    /**
     * Each non-null uuid goes through the single-uuid delete, so its checks apply, and the first
     * failure stops the loop. An empty iterable instead deletes every finished history. An
     * iterable holding only nulls counts as non-empty, so it deletes nothing.
     */
    @Override
    public <T extends ManagementEntity> void delete(@NotNull Class<T> entityClass,
                                                    @NotNull Iterable<String>
                                                            uuidsToDelete,
                                                    @NotNull RepositoryParam<?> repositoryParam) {

        boolean emptyUuidsToDelete = true;

        for (String uuid : uuidsToDelete) {
            if (emptyUuidsToDelete) {
                emptyUuidsToDelete = false;
            }

            if (null != uuid) {
                delete(entityClass, uuid, repositoryParam);
            }
        }

        if (emptyUuidsToDelete) {
            // In this path the label is the class's simple name rather than the provider's label
            // string, and the query runs with no parameters.
            final String query = String.format(deleteAllJobHistoryQuery, entityClass.getSimpleName());
            Result result = ngfwTemplate.query(query, Collections.EMPTY_MAP);
            int deleteCount = result.queryStatistics().getNodesDeleted();
            logger.debug("deleted " + String.valueOf(deleteCount) + " entities");
        }
        // Runs after both the per-uuid path and the bulk-query path.
        ngfwTemplate.clear();
    }


    /**
     * Acts only when exactly one history matches: the size checks reject both zero and more than
     * one. Example: failQueuedJobHistories passes a scheduleUuid and QUEUED, and the single match
     * becomes FAILED with the given message. Otherwise the search parameters are only logged.
     */
    public void findByScheduleIdAndStatusAndThenUpdateStatus(@NotNull Class<S> entityClass,
                                                            @NotNull Map<String, Object> parametersToSearch,
                                                            @NotNull JobHistoryStatus statustoBeChanged,
                                                            @NotNull String statusMessage,
                                                            @NotNull RepositoryParam<?> repositoryParam) {
        // Searches across all job-history labels by passing JobHistoryEntity.class, whatever
        // entityClass the caller supplied.
        List <S> existingObjectsList = findByScheduleIdAndStatus((Class<S>) JobHistoryEntity.class, parametersToSearch);

        if (null != existingObjectsList && existingObjectsList.size() != 0 && existingObjectsList.size() <= 1) {
            S existingObject = existingObjectsList.get(0);

            logger.debug("Updating status of the existingObject: " +  existingObject.getJobName() + " " +
                    existingObject.getUuid() + " -> " + statusMessage);

            setJobHistoryStatus(existingObject, statustoBeChanged, statusMessage, repositoryParam);
            update(entityClass, existingObject, repositoryParam);

        } else {
            logger.debug("No Job History found with:" + parametersToSearch);
        }
    }

    public List<S> findByScheduleIdAndStatus(@NotNull Class<S> entityClass, @NotNull Map<String, Object> parametersToSearch) {

        final String queryLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
        final String query = String.format(findJobHistoryByScheduleUuidAndStatusFmt, queryLabels);

        return Lists.newArrayList(ngfwTemplate.query(entityClass, query, parametersToSearch));
    }

    /**
     * Every change below happens in one transaction, which commits only if all steps succeed. Any
     * exception rolls back all of them and is rethrown, so a partly finished cleanup is never
     * saved.
     */
    @Override
    public void orderedPostConstruct() {
        TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        try {
            RepositoryParam param = new RepositoryParam();
            // Marks the work as coming from the system rather than from a client request.
            param.fromClientRequest(false);
            // The branch depends on the backup state: anything other than NONE takes the restore
            // path, and NONE takes the plain-restart path.
            if (BackupStateType.NONE != BackupRestoreUtils.isDatabaseRestoredFromBackup(this)) {
                logger.info("The Database was restored from a back-up");
                boolean restoreTaskIsPresent = false;

                EntityList<JobHistoryEntity> allJobHistories =
                        getAll(JobHistoryEntity.class, ConfigurationEntityRepository.NO_SORT, -1L, -1L, param);
                if (0 < allJobHistories.getCount()) {
                    for (JobHistoryEntity jobHistoryEntity : allJobHistories.getEntities()) {
                        if (null == jobHistoryEntity) {
                            continue;
                        }

                        // Records that the restored data already holds a restore history, so a
                        // second one is not created below.
                        if (jobHistoryEntity instanceof JobHistoryRestore) {
                            restoreTaskIsPresent = true;
                        }

                        JobHistoryStatus jobHistoryStatus = jobHistoryEntity.getStatus();
                        if (JobHistoryStatus.IN_PROGRESS == jobHistoryStatus) {
                            logger.info("Deleting old job:" + jobHistoryEntity.getJobName() + " " + jobHistoryStatus);
                            // Calls super.delete to skip this class's override, which would refuse
                            // to delete an IN_PROGRESS history.
                            super.delete(jobHistoryEntity.getClass(), jobHistoryEntity.getUuid(), param);

                        } else if (JobHistoryStatus.QUEUED == jobHistoryStatus) {
                            // The queued history becomes FAILED only when no JobExecution matches
                            // its scheduleUuid. An audit event is logged only when that change
                            // actually happened.
                            failImmediateQueuedJob(jobHistoryEntity, param);

                            //Log the Audit Event
                            if (JobHistoryStatus.FAILED == jobHistoryEntity.getStatus()) {
                                auditService.log(JobExecutionAuditUtils.composeJobHistoryEvent(
                                        jobHistoryEntity, AuditProcessStatus.FAILED, param, managementEntityRepository));
                            }

                        } else {
                            logger.info("Retaining the Job-History recovered after restore:" + jobHistoryEntity.getJobName() + " " + jobHistoryStatus);
                        }
                    }
                }

                // Without a restore history in the restored data, one is created as SUCCESS with
                // an empty start time and the current end time. It is then audited as COMPLETED.
                if (!restoreTaskIsPresent) {
                    JobHistoryRestore jobHistoryRestore = new JobHistoryRestore();
                    jobHistoryRestore.setJobName("Restore");
                    jobHistoryRestore.setStatus(JobHistoryStatus.SUCCESS);
                    jobHistoryRestore.setStartDateTime("");
                    jobHistoryRestore.setStatusMessage("User triggered restore completed");
                    jobHistoryRestore.setEndDateTime(DateUtils.getCurrentDateTimeString());

                    super.create(JobHistoryRestore.class, jobHistoryRestore, param);

                    //Log the Audit Event
                    auditService.log(JobExecutionAuditUtils.composeJobHistoryEvent(
                            jobHistoryRestore, AuditProcessStatus.COMPLETED, param, managementEntityRepository));
                }

                logger.info("Resetting DeployedConfigChecksum after restore");
                // Loads the deployed-config checksum record by a fixed uuid. The result is
                // dereferenced directly, so that record must exist.
                DeployedConfigChecksum checksum =
                        systemDefinedConfigEntityRepository.getObjectByUuid(DeployedConfigChecksum.class,
                                "7eeefb4b-f5f8-4a63-962e-de12edf5e4e6", param);
                checksum.setChecksum(null);
                checksum.setUpdatedFrom(null);
                checksum.setLastUpdatedTimestamp(null);
                systemDefinedConfigEntityRepository.update(DeployedConfigChecksum.class, checksum, param);

                // Called with a null event once the restore cleanup is done.
                cliSyncIPEventHandler.respondtoEvent(null);

            } else {
                // These hold the last matching history seen in the loop. Because results are
                // ordered by startDateTime, the HA sync used later is the one that started last.
                JobHistoryHaConfigSync jobHistoryHaConfigSync = null;
                JobHistoryDeployment jobHistoryDeployment = null;

                logger.info("Failing old job histories (marked as In-progress or marked as queued for immediate jobs)");
                List<S> inProgressJobs = findJobHistoryByStatus((Class<S>) JobHistoryEntity.class, JobHistoryStatus.IN_PROGRESS);
                for (S jobHistoryEntity : inProgressJobs) {
                    if (null == jobHistoryEntity) {
                        continue;
                    }
                    logger.info("Marking old in-progress job as Failed: " + jobHistoryEntity.getJobName());
                    // A deployment history gets a deployment-specific recovery audit event. The
                    // continue then skips the generic failure audit below.
                    if (jobHistoryEntity instanceof JobHistoryDeployment) {
                        logger.debug("Failing jobHistoryDeployment object");
                        jobHistoryDeployment = (JobHistoryDeployment) jobHistoryEntity;
                        setJobHistoryStatus(jobHistoryEntity, JobHistoryStatus.FAILED,
                                "Activity auto-cancelled by System", param);
                        //Log the Audit Event
                        auditService.log(auditDeploymentEventComposer.composeDeploymentRecoveryEvent
                                (jobHistoryDeployment.getDeploymentStatusUuid(), jobHistoryDeployment.getScheduleUuid()));
                        continue;
                    } else if (jobHistoryEntity instanceof JobHistoryHaConfigSync) {
                         // An HA config sync history is remembered and its import details are
                         // logged. It then falls through to the generic fail-and-audit steps like
                         // any other job.
                         jobHistoryHaConfigSync = (JobHistoryHaConfigSync) jobHistoryEntity;
                         logger.info("databaseFile from prev import job is "+jobHistoryHaConfigSync.getDataBaseFileName());
                         logger.info("Rule Update working TGZ from prev import task is "+jobHistoryHaConfigSync.getSruWorkingTgz());
                         logger.info("transaction ID from prev import is "+jobHistoryHaConfigSync.getTransactionId());
                    }
                    setJobHistoryStatus(jobHistoryEntity, JobHistoryStatus.FAILED,
                            "Activity auto-cancelled by System", param);

                    //Log the Audit Event
                    auditService.log(JobExecutionAuditUtils.composeJobHistoryEvent(
                            jobHistoryEntity, AuditProcessStatus.FAILED, param, managementEntityRepository));
                }

                // Queued histories are handled after in-progress ones, using the same rule as the
                // restore path: fail only when no JobExecution exists.
                List<S> queuedJobs = findJobHistoryByStatus((Class<S>) JobHistoryEntity.class, JobHistoryStatus.QUEUED);
                for (S jobHistoryEntity : queuedJobs) {
                    if (null == jobHistoryEntity) {
                        continue;
                    }

                    failImmediateQueuedJob(jobHistoryEntity, param);

                    //Log the Audit Event
                    if (JobHistoryStatus.FAILED == jobHistoryEntity.getStatus()) {
                        auditService.log(JobExecutionAuditUtils.composeJobHistoryEvent(
                                jobHistoryEntity, AuditProcessStatus.FAILED, param, managementEntityRepository));
                    }
                }

                // Applies only when an HA config sync was interrupted and it was not a restore.
                // The checksum is reset, and a new IMMEDIATE import reusing the old transaction id
                // is queued and audited as STARTED.
                if (null != jobHistoryHaConfigSync && !jobHistoryHaConfigSync.isRestore()) {
                    // For previous interrupted import task set DCC to NULL & schedule a task from this transaction again
                    deployedConfigChecksumRepository.resetDeployedConfigChecksum();

                    HaConfigSyncImmediate dbImportSchedule = new HaConfigSyncImmediate(jobHistoryHaConfigSync.getTransactionId(), Boolean.TRUE);

                    // Set the ScheduleType as IMMEDIATE
                    dbImportSchedule.setScheduleType(JobExecutionType.IMMEDIATE);

                    logger.info("DCC is set to null, Scheduling database import task to run again as the previous import task failed due to tomcat restart");
                    //Queue a new import task to bring ngfw DB to consistent state
                    dbImportImmediateRepository.create(HaConfigSyncImmediate.class, dbImportSchedule, param);
                    auditService.log(JobExecutionAuditUtils.composeJobExecutionEvent(dbImportSchedule, AuditProcessStatus.STARTED));
                }
            }
            txManager.commit(txStatus);
        } catch (Exception e) {
            txManager.rollback(txStatus);
            throw e;
        }
    }

    /**
     * A queued history whose scheduleUuid matches no JobExecution is failed. One that still has
     * its JobExecution is kept as QUEUED.
     */
    private void failImmediateQueuedJob(JobHistoryEntity jobHistoryEntity, RepositoryParam param) {
        JobExecution relatedJobExecution = managementEntityRepository
                .getObjectByUuid(JobExecution.class, jobHistoryEntity.getScheduleUuid(), param);
        if (null == relatedJobExecution) {
            logger.info("Marking immediate queued job as Failed:" + jobHistoryEntity.getJobName());
            setJobHistoryStatus((S) jobHistoryEntity, JobHistoryStatus.FAILED,
                    "Activity auto-cancelled by System", param);
        } else {
            logger.info("Retaining the Scheduled Queued Job-History :" + jobHistoryEntity.getJobName() + " " + jobHistoryEntity.getStatus());
        }
    }

    @Override
    public int order() {
        return 2;
    }

    /**
     * Saves the entity at once through update. FAILED and SUCCESS also stamp the current end time,
     * while QUEUED and IN_PROGRESS leave the end time unchanged.
     */
    public void setJobHistoryStatus(S jobHistory, JobHistoryStatus statustoBeChanged, String statusMessage, RepositoryParam repositoryParam) {
        jobHistory.setStatus(statustoBeChanged);
        jobHistory.setStatusMessage(statusMessage);

        if (JobHistoryStatus.FAILED == statustoBeChanged || JobHistoryStatus.SUCCESS == statustoBeChanged) {
            jobHistory.setEndDateTime(DateUtils.getCurrentDateTimeString());
        }

        update(JobHistoryEntity.class, jobHistory, repositoryParam);
        logger.info("Status updated to " + statustoBeChanged + " for jobentity " + jobHistory.getUuid());
    }

    /**
     * reasonCode becomes the status message. For example, a scheduleUuid with one QUEUED history
     * leaves that history FAILED with reasonCode as its message.
     */
    public void failQueuedJobHistories(String reasonCode, String scheduleUuid, RepositoryParam<?> repositoryParam) {
        Map<String, Object> parametersToFind = new HashMap<>();
        parametersToFind.put("scheduleUuid", scheduleUuid);
        parametersToFind.put("status", JobHistoryStatus.QUEUED);

        findByScheduleIdAndStatusAndThenUpdateStatus((Class<S>) JobHistoryEntity.class, parametersToFind,
                JobHistoryStatus.FAILED, reasonCode, repositoryParam);
    }
}
