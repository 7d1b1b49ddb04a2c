/*
 * Runs immediate VDB update jobs through the inherited job-execution machinery. Each job is
 * handled by a new VDBUpdateManager, cannot be interrupted, uses the default scheduler id and gets
 * a new UUID. The most recent ScheduledFuture sits in one static field, so all instances share a
 * single slot and each save replaces the previous one. At startup it checks, in a transaction of
 * its own, whether the database came from a backup; if so it blanks the stored VDB version fields
 * and creates an immediate update job.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.backuprestore.BackupRestoreUtils;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.update.vdb.VDBUpdateManager;
import com.cisco.ngfw.onbox.models.VDBUpdateImmediate;
import com.cisco.ngfw.onbox.models.VDBVersion;
import com.cisco.ngfw.onbox.models.enums.BackupStateType;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Component("VDBUpdateImmediateRepository")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class VDBUpdateImmediateRepository extends JobExecutionRepository<VDBUpdateImmediate> {

    /**
     * Static, so the slot belongs to the class rather than to a schedule. The schedule arguments
     * in the methods below are not used to pick a future.
     */
    private static ScheduledFuture<?> repetitiveFuture = null;
    private static final Logger logger = LoggerFactory.getLogger(VDBUpdateImmediateRepository.class);
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    protected ScheduledFuture<?> getScheduledJob(VDBUpdateImmediate schedule) {
        return repetitiveFuture;
    }

    @Override
    protected void saveScheduledJob(VDBUpdateImmediate schedule, ScheduledFuture<?> scheduleFuture) {
        repetitiveFuture = scheduleFuture;
    }

    @Override
    protected ScheduleHandler getJob(VDBUpdateImmediate schedule) {
        // A new handler object is built for every job.
        return new VDBUpdateManager(schedule);
    }

    @Override
    protected boolean isInterruptible(VDBUpdateImmediate schedule) {
        return false;
    }

    @Override
    protected SchedulerId getSchedulerId(VDBUpdateImmediate schedule) {
        return DEF_SCHED_ID;
    }

    @Override
    public String getNewUuidForScheduleType(JobExecutionType scheduleType) {
        // The schedule type is ignored, and every call yields a newly generated UUID.
        return UUIDUtils.generateUuid();
    }

    @Override
    public void orderedPostConstruct() {
        BackupStateType dbRestoredFromBackup = BackupStateType.NONE;
        // The backup check runs in its own transaction. On success it is committed; on any
        // exception it is rolled back and the exception is rethrown, so orderedPostConstruct fails
        // and no restore steps run.
        TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        try {
            dbRestoredFromBackup = BackupRestoreUtils.isDatabaseRestoredFromBackup(this);
            txManager.commit(txStatus);
        } catch (Exception e) {
            txManager.rollback(txStatus);
            throw e;
        }

        // After a restore the stored VDB version info is cleared and a VDB update is triggered
        RepositoryParam param = new RepositoryParam();
        // NONE means a normal start and nothing more happens. Every other BackupStateType value
        // runs the restore tasks.
        if (dbRestoredFromBackup != BackupStateType.NONE) {
            logger.info("The Database was restored from a back-up, hence performing post restore tasks");
            // Reads the VDBVersion record stored under this fixed UUID. The same UUID is used by
            // the manual repository.
            VDBVersion vdbVersion = this.configurationEntityRepository.getObjectByUuid(VDBVersion.class,
                    "00000003-0000-0000-0000-000000000002", param);
            // All five version fields are set to empty strings and then persisted by the update
            // below.
            vdbVersion.setVdbCurrentVersion("");
            vdbVersion.setVdbCurrentBuild("");
            vdbVersion.setLastSuccessVDBDate("");
            vdbVersion.setNavlRevision("");
            vdbVersion.setAppIDRevision("");
            this.configurationEntityRepository.update(VDBVersion.class, vdbVersion, param);
            logger.info("Triggering an automatic VDB update after Restore");
            // The job is attributed to "system-user" with type IMMEDIATE and is created through
            // this repository's inherited create.
            VDBUpdateImmediate vdbUpdateImmedaite = new VDBUpdateImmediate();
            vdbUpdateImmedaite.setName("Automatic VDB Update after Restore");
            vdbUpdateImmedaite.setUser("system-user");
            vdbUpdateImmedaite.setScheduleType(JobExecutionType.IMMEDIATE);
            this.create(VDBUpdateImmediate.class, vdbUpdateImmedaite, param);
            logger.info("Successfully triggered automatic VDB update after Restore");

        }
    }

    @Override
    public int order() {
        // Startup ordering value 5, the same value VDBUpdateManualRepository returns.
        return 5;
    }
}
