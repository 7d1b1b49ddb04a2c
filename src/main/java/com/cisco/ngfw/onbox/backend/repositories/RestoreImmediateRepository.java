/*
 * Runs restore jobs through JobExecutionRepository, building a RestoreManager for each schedule
 * and keeping the latest future in a static slot. The jobs cannot be interrupted and use the
 * default scheduler id. At startup, orderedPostConstruct checks whether the database came from a
 * backup. If so, it reads the stored web UI certificate and pushes it to the platform syncer.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.backuprestore.BackupRestoreUtils;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.backuprestore.RestoreManager;
import com.cisco.ngfw.onbox.models.PlatformSyncer;
import com.cisco.ngfw.onbox.models.RestoreImmediate;
import com.cisco.ngfw.onbox.models.devicesetting.WebUICertificate;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("RestoreImmediateRepository")
public class RestoreImmediateRepository extends JobExecutionRepository<RestoreImmediate> {

    /**
     * Static despite its name: it holds only the most recently saved future, shared across
     * instances, and each save overwrites it.
     */
    private static ScheduledFuture<?> repetitiveFuture = null;

    /**
     * A default parameter object: empty user name, not draft, one reference level, no request or
     * authentication attached. It is reused for the startup read.
     */
    private RepositoryParam param = new RepositoryParam();
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;
    @Autowired
    BackupRestoreUtils backupRestoreUtils;
    @Autowired
    PlatformSyncer platformSyncer;

    private static final Logger logger = LoggerFactory.getLogger(RestoreImmediateRepository.class);

    @Override
    protected ScheduledFuture<?> getScheduledJob(RestoreImmediate schedule) {
        return repetitiveFuture;
    }

    @Override
    protected void saveScheduledJob(RestoreImmediate schedule, ScheduledFuture<?> scheduleFuture) {
        repetitiveFuture = scheduleFuture;
    }

    @Override
    protected ScheduleHandler getJob(RestoreImmediate schedule) {
        return new RestoreManager(schedule);
    }

    @Override
    protected boolean isInterruptible(RestoreImmediate schedule) {
        return false;
    }

    @Override
    protected JobExecutionRepository.SchedulerId getSchedulerId(RestoreImmediate schedule) {
        return DEF_SCHED_ID;
    }


    @Override
    public String getNewUuidForScheduleType(JobExecutionType scheduleType) {
        return UUIDUtils.generateUuid();
    }

    // after a database restore from backup, push the restored web server certificate to the platform
    @Override
    public void orderedPostConstruct() {
        if (backupRestoreUtils.isDatabaseRestoredFromBackup()) {
            logger.info("trying to restore webserver certificates");
            // Runs only when the restore flag is set, so a normal boot skips the certificate read
            // entirely.
            EntityList<WebUICertificate> entityList = configurationEntityRepository.getAll(WebUICertificate.class, param);
            // The sync happens only when exactly one certificate exists. With zero or several,
            // nothing is pushed and no further message is logged.
            if (entityList.getCount() == 1) {
                platformSyncer.update(WebUICertificate.class, entityList.getEntities().iterator().next());
                logger.info("syncer called with new WebUICertificate from restore");
            }
        }
    }

    @Override
    public int order() {
        // Fixed rank reported for ordering this bean's orderedPostConstruct call relative to other
        // beans.
        return 3;
    }
}
