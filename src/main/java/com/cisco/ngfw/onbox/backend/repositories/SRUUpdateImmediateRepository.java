/*
 * Supplies JobExecutionRepository with the hooks for immediate SRU update jobs. It gives the base
 * class one static future slot, an SRUUpdateManager handler per schedule, non-interruptible jobs
 * and the default scheduler ID. On orderedPostConstruct it checks, in its own transaction, whether
 * the database was restored from a backup. If it was, it clears the stored SRU version and saves a
 * new immediate rule-update job under a system user.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.backuprestore.BackupRestoreUtils;
import com.cisco.ngfw.onbox.utils.HAUtils;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.update.sru.SRUUpdateManager;
import com.cisco.ngfw.onbox.models.SRUUpdateImmediate;
import com.cisco.ngfw.onbox.models.SRUVersion;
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

@Component("SRUUpdateImmediateRepository")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SRUUpdateImmediateRepository extends
        JobExecutionRepository<SRUUpdateImmediate> {
    /**
     * The field is static, so every SRUUpdateImmediate schedule shares this one slot, and each
     * save overwrites the previous future.
     */
    private static ScheduledFuture<?> repetitiveFuture = null;
    private static final Logger logger = LoggerFactory.getLogger(SRUUpdateImmediateRepository.class);

    @Autowired
    HAUtils haUtils;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    protected ScheduledFuture<?> getScheduledJob(SRUUpdateImmediate schedule) {
        return repetitiveFuture;
    }

    @Override
    protected void saveScheduledJob(SRUUpdateImmediate schedule, ScheduledFuture<?> scheduleFuture) {
        repetitiveFuture = scheduleFuture;
    }

    @Override
    protected ScheduleHandler getJob(SRUUpdateImmediate schedule) {
        // A new handler wrapping the given schedule is built on each call.
        return new SRUUpdateManager(schedule);
    }

    @Override
    protected boolean isInterruptible(SRUUpdateImmediate schedule) {
        return false;
    }

    @Override
    protected SchedulerId getSchedulerId(SRUUpdateImmediate schedule) {
        return DEF_SCHED_ID;
    }

    public String getNewUuidForScheduleType( JobExecutionType scheduleType ){
        // The schedule type is ignored; each call returns a freshly generated uuid.
        return UUIDUtils.generateUuid();
    }

    public void orderedPostConstruct() {

        BackupStateType dbRestoredFromBackup = BackupStateType.NONE;
        // The restore check runs in a transaction of its own on the inherited txManager. On any
        // exception it rolls back and rethrows, so the post-restore steps are skipped.
        TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        try {
            dbRestoredFromBackup = BackupRestoreUtils.isDatabaseRestoredFromBackup(this);
            txManager.commit(txStatus);
        }
        catch (Exception e) {
            txManager.rollback(txStatus);
            throw e;
        }

        // A default parameter object is used for the version update and for the job creation.
        RepositoryParam param = new RepositoryParam();
        if(dbRestoredFromBackup != BackupStateType.NONE) {
            logger.info("The Database was restored from a back-up, hence performing post restore tasks");

            // Reset the SRU version
            SRUVersion sruVersion = configurationEntityRepository.getObjectByUuid(SRUVersion.class, "00000003-0000-0000-0000-000000000001", param);
            // The version is cleared on the SRUVersion object with the fixed uuid, and the change
            // is saved with the update just below.
            sruVersion.setSruVersion(null);
            configurationEntityRepository.update(SRUVersion.class, sruVersion, param);

            logger.info("Triggering an automatic Rule Update after Restore");

            //The immediate rule update job to be triggered
            SRUUpdateImmediate sruUpdateImmediate =  new SRUUpdateImmediate();

            //Provide default values for the job
            sruUpdateImmediate.setName("Automatic Rule Update after Restore");
            sruUpdateImmediate.setUser("system-user");
            // Even when saved through this repository, the job is marked as IMMEDIATE execution.
            sruUpdateImmediate.setScheduleType(JobExecutionType.IMMEDIATE);

            //call the create method to save the new rule update job
            create(SRUUpdateImmediate.class, sruUpdateImmediate, param);
            logger.info("Successfully triggered automatic Rule Update after Restore");
        }
    }

    public int order() {
        // Fixed ordering value reported for this repository.
        return 4;
    }
}
