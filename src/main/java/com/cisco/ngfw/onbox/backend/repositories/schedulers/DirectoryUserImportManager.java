/*
 * Records the run of an immediate directory sync job in its job history through the
 * ScheduleHandler base, typed on DirectoryUserImportImmediate and JobHistoryDirectoryUserImport.
 * execute labels the current history entry, logs an in-progress status and times the run. It then
 * writes a success or failure status that includes the elapsed time, and on success posts a change
 * event on the NGFW event bus.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.util.DateUtils;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.models.DirectoryUserImportImmediate;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryDirectoryUserImport;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;

import java.util.concurrent.TimeUnit;

import javax.swing.event.ChangeEvent;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class DirectoryUserImportManager extends ScheduleHandler<DirectoryUserImportImmediate, JobHistoryDirectoryUserImport> {
    private static final int USER_GROUPS_IMPORT_LIMIT = 2000;
    private static final int USER_GROUPS_PAGE_SIZE = 300;
    private static Logger logger = LoggerFactory.getLogger(DirectoryUserImportManager.class);
    private static final String HASH_DELIMITER = ":";

    @Value("${trafficIdentityFile.location}")
    protected String trafficIdentityFileLocation;

    @Value("${trafficIdentityGroupFile.location}")
    protected String trafficIdentityGroupFileLocation;

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    protected NGFWEventBus eventBus;

    /**
     * Acts as system-user with fromClientRequest false; if this param were passed to
     * ConfigurationEntityServiceImpl.update, that flag would keep the update from being synced.
     */
    final ServiceParam serviceParam = (ServiceParam)new ServiceParam()
            .userName("system-user")
            .fromClientRequest(false);

    private JobExecution userImport;

    /**
     * Hands the job execution and the history entity class to ScheduleHandler and also keeps the
     * execution in userImport.
     */
    public DirectoryUserImportManager(JobExecution userImport) {
        super(userImport, JobHistoryDirectoryUserImport.class);
        this.userImport = userImport;
    }

    /**
     * The no-arg form uses ScheduleHandler's no-arg constructor and leaves userImport null.
     */
    public DirectoryUserImportManager() {
    }

    @Override
    protected int getTotalJobsToStoreInHistory() {
        return 1;
    }

    @Override
    protected void execute() {
        logger.info(new DateTime().toString() + " started");

        // nanoTime has no fixed origin, so only its difference from endTimeMilliSec means
        // anything; both readings are truncated to milliseconds before subtracting, so the delta
        // can be off by up to one millisecond.
        long startTimeMilliSec = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);

        JobHistoryEntity currentJobHistory = super.getCurrentJobHistory();
        // The description is set on the history entry before any status for this run is logged.
        currentJobHistory.setJobDescription("Immediate Directory Sync");

        String info = "Directory Sync in progress";
        logStatusMessage(info, JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);
        boolean jobStatus = true;
        logger.info(info);


        long endTimeMilliSec = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
        // A 1500 ms difference, for example, is passed as 1500 to deltaTimeToString, and the
        // returned text is appended to the final status message.
        String deltaTime = DateUtils.deltaTimeToString(endTimeMilliSec - startTimeMilliSec);


        if (jobStatus) {
            info = "Directory Sync Complete in " + deltaTime;
            logger.info(info);
            logStatusMessage(info, JobHistoryEntity.JobHistoryStatus.SUCCESS);
            // The event's only payload is its source string, and it is posted only on the success
            // branch.
            eventBus.post(new ChangeEvent("ngfw.users.import.complete"));
        } else {
            info = "Directory Sync Failed in " + deltaTime;
            logger.info(info);
            logStatusMessage(info, JobHistoryEntity.JobHistoryStatus.FAILED);
        }
    }
}
