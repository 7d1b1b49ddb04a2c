/*
 * Marks an immediate directory sync as complete: it labels the history entry, logs and records a
 * completion message, then posts a change event on the event bus for any listeners.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.models.DirectoryUserImportImmediate;
import com.cisco.ngfw.onbox.models.JobHistoryDirectoryUserImport;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;

import javax.swing.event.ChangeEvent;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registering as a Spring component lets the event bus below be injected before run is called.
 */
@Component
public class DirectoryUserImportImmediateJob extends NgfwJob<DirectoryUserImportImmediate, JobHistoryDirectoryUserImport> {
    private static Logger logger = LoggerFactory.getLogger(DirectoryUserImportImmediateJob.class);

    @Autowired
    protected NGFWEventBus eventBus;

    /**
     * Only the most recent run is kept in job history.
     */
    public int getTotalJobsToStoreInHistory() {
        return 1;
    }

    @Override
    public boolean run(DirectoryUserImportImmediate jobExecution, JobHistoryDirectoryUserImport jobHistory, JobExecutionContext context) throws JobExecutionException {

        jobHistory.setJobDescription("Immediate Directory Sync");

        String info = "Directory Sync Complete";
        logger.info(info);
        // The same text goes to both the log and the stored history message through the inherited
        // helper.
        updateJobHistoryMessage(info);

        // The event source string is the topic subscribers match on.
        eventBus.post(new ChangeEvent("ngfw.users.import.complete"));

        // Returning true tells NgfwJob the run succeeded.
        return true;
    }
}
