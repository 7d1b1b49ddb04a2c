/*
 * Repository for one-off GeolocationUpdateImmediate jobs. It supplies the inherited
 * JobExecutionRepository logic with a GeolocationManager to run, one static slot for the running
 * future, the default scheduler id and freshly generated UUIDs. At startup, orderedPostConstruct
 * checks inside a short transaction whether the database came from a backup restore. Only in that
 * case does it build an IMMEDIATE job owned by system-user and pass it to the inherited create.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.backuprestore.BackupRestoreUtils;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.update.geolocation.GeolocationManager;
import com.cisco.ngfw.onbox.models.GeolocationUpdateImmediate;
import com.cisco.ngfw.onbox.models.enums.BackupStateType;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Repository implementation for GeolocationUpdateImmediate.
 * 
 */
@Component("GeolocationUpdateImmediateRepository")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class GeolocationUpdateImmediateRepository extends JobExecutionRepository<GeolocationUpdateImmediate> {

    /**
     * This field is static, so it is shared by every instance and every schedule of this type.
     * Only the most recently saved future is kept, and each save replaces the previous reference.
     */
    private static ScheduledFuture<?> repetitiveFuture = null;

    private static final Logger logger = LoggerFactory.getLogger(GeolocationUpdateImmediateRepository.class);

    /**
     * Ignores the schedule argument and returns the single stored future, or null before anything
     * has been saved.
     */
    @Override
    protected ScheduledFuture<?> getScheduledJob(GeolocationUpdateImmediate schedule) {
        return repetitiveFuture;
    }

    @Override
    protected void saveScheduledJob(GeolocationUpdateImmediate schedule, ScheduledFuture<?> scheduleFuture) {
        repetitiveFuture = scheduleFuture;
    }

    @Override
    protected ScheduleHandler getJob(GeolocationUpdateImmediate schedule) {
        return new GeolocationManager(schedule);
    }

    @Override
    protected boolean isInterruptible(GeolocationUpdateImmediate schedule) {
        return false;
    }

    @Override
    protected SchedulerId getSchedulerId(GeolocationUpdateImmediate schedule) {
        return DEF_SCHED_ID;
    }

    /**
     * The schedule type is ignored, and each call yields a new generated UUID.
     */
    @Override
    public String getNewUuidForScheduleType(JobExecutionType scheduleType) {
        return UUIDUtils.generateUuid();
    }

    @Override
    public void orderedPostConstruct() {
        // Immediate Geo Location update task at the time of boot up is primarily useful to run right after backup-restore.
        // BackupRestoreUtils.isDatabaseRestoredFromBackup API will return BackupStateType.NONE if it is not a restore

        BackupStateType dbRestoredFromBackup = BackupStateType.NONE;

        // The restore check runs in its own transaction, which is committed before create is
        // called, so job creation happens outside it. On any exception the transaction is rolled
        // back and the exception rethrown, which ends this startup step without creating a job.
        TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        try {
            dbRestoredFromBackup = BackupRestoreUtils.isDatabaseRestoredFromBackup(this);
            txManager.commit(txStatus);
        } catch (Exception e) {
            txManager.rollback(txStatus);
            throw e;
        }
        RepositoryParam param = new RepositoryParam();
        // Any BackupStateType other than NONE triggers the update, while a normal boot creates
        // nothing here.
        if ((dbRestoredFromBackup != BackupStateType.NONE)) {
            logger.info("The Database was restored from a back-up, hence performing post restore tasks");
            logger.info("Triggering an automatic GeoLocation update after Restore");

            GeolocationUpdateImmediate geoLocationUpdateImmediate = new GeolocationUpdateImmediate();
            geoLocationUpdateImmediate.setName("Automatic GeoLocation Update after Restore");
            geoLocationUpdateImmediate.setUser("system-user");
            geoLocationUpdateImmediate.setScheduleType(JobExecutionType.IMMEDIATE);
            // create post restore update schedule
            create(GeolocationUpdateImmediate.class, geoLocationUpdateImmediate, param);
            logger.info("Successfully triggered automatic GeoLocation update after Restore");
        }
    }

    @Override
    public int order() {
        return 6;
    }
}
