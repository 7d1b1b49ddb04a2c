/*
 * Runs manual VDB update jobs with the same setup as the immediate repository. Each job gets a new
 * VDBUpdateManager handler, is not interruptible, uses the default scheduler id and receives a new
 * UUID. A single static field holds the latest ScheduledFuture for every instance. On startup a
 * transactional check detects a database restored from backup; only in that case are the stored
 * VDB version strings cleared and one update job created, typed IMMEDIATE.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.backuprestore.BackupRestoreUtils;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.update.vdb.VDBUpdateManager;
import com.cisco.ngfw.onbox.models.VDBUpdateManual;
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

@Component("VDBUpdateManualRepository")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class VDBUpdateManualRepository extends JobExecutionRepository<VDBUpdateManual> {

    /**
     * One class-wide slot: saveScheduledJob overwrites it and getScheduledJob returns it whatever
     * schedule is passed.
     */
    private static ScheduledFuture<?> repetitiveFuture = null;
    private static final Logger logger = LoggerFactory.getLogger(VDBUpdateManualRepository.class);

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    protected ScheduledFuture<?> getScheduledJob(VDBUpdateManual schedule) {
        return repetitiveFuture;
    }

    @Override
    protected void saveScheduledJob(VDBUpdateManual schedule, ScheduledFuture<?> scheduleFuture) {
        repetitiveFuture = scheduleFuture;
    }

    @Override
    protected ScheduleHandler getJob(VDBUpdateManual schedule) {
        // A new handler object is built for every job.
        return new VDBUpdateManager(schedule);
    }

    @Override
    protected boolean isInterruptible(VDBUpdateManual schedule) {
        return false;
    }

    @Override
    protected SchedulerId getSchedulerId(VDBUpdateManual schedule) {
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
        // The backup check gets its own transaction. It is committed on success, and on any
        // exception it is rolled back and rethrown, so the restore steps below are skipped.
        TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        try {
            dbRestoredFromBackup = BackupRestoreUtils.isDatabaseRestoredFromBackup(this);
            txManager.commit(txStatus);
        } catch (Exception e) {
            txManager.rollback(txStatus);
            throw e;
        }

        RepositoryParam param = new RepositoryParam();
        // Any state other than NONE means a restore happened, so the cached version info is wiped
        // and an update is requested.
        if (dbRestoredFromBackup != BackupStateType.NONE) {
            logger.info("The Database was restored from a back-up, hence performing post restore tasks");
            // Loads the VDBVersion record stored under this fixed UUID, the same one the immediate
            // repository uses.
            VDBVersion vdbVersion = this.configurationEntityRepository.getObjectByUuid(VDBVersion.class,
                    "00000003-0000-0000-0000-000000000002", param);
            // Empties all five version fields and persists them with the update call below.
            vdbVersion.setVdbCurrentVersion("");
            vdbVersion.setVdbCurrentBuild("");
            vdbVersion.setLastSuccessVDBDate("");
            vdbVersion.setNavlRevision("");
            vdbVersion.setAppIDRevision("");
            this.configurationEntityRepository.update(VDBVersion.class, vdbVersion, param);
            logger.info("Triggering an automatic VDB update after Restore");
            // The job is created as a VDBUpdateManual entity but carries type IMMEDIATE and user
            // "system-user".
            VDBUpdateManual vdbUpdatemanual = new VDBUpdateManual();
            vdbUpdatemanual.setName("Automatic VDB Update after Restore");
            vdbUpdatemanual.setUser("system-user");
            vdbUpdatemanual.setScheduleType(JobExecutionType.IMMEDIATE);
            this.create(VDBUpdateManual.class, vdbUpdatemanual, param);
            logger.info("Successfully triggered automatic VDB update after Restore");
        }
    }

    @Override
    public int order() {
        // Startup ordering value 5, the same value VDBUpdateImmediateRepository returns.
        return 5;
    }
}
