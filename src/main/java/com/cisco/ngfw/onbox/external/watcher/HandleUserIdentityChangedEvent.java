/*
 * Turns a change to a marker file into an immediate directory user import job. The handler reports
 * a fixed path and modification-only monitoring to the watcher, and each event creates one new job
 * through the job repository. Job creation errors are caught and logged inside the helper and
 * never reach the caller, so respondtoEvent always returns true.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.backend.repositories.JobExecutionRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.JobExceptions;
import com.cisco.ngfw.onbox.models.DirectoryUserImportImmediate;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * 
 * Handle the changed Event for User Identity
 * by scheduling an immediate directory user import.
 * 
 */
@Component
@Qualifier("userIdentity")
public class HandleUserIdentityChangedEvent implements HandleChangeEvent{

	/**
	 * Hard-coded, unlike the handlers whose paths are injected from configuration.
	 */
	private static final String fileToBeWatched = "/var/sf/ngfw_UserIdentity/useridentity.run";
	private static Logger logger = LoggerFactory.getLogger(HandleUserIdentityChangedEvent.class);

	@Autowired
	protected JobExecutionRepository jobExecutionRepository;

	@Override
	public String getPathOfFileToBeWatched() {
		return fileToBeWatched;
	}

	@Override
	public boolean isMonitoringForCreation() {
		return false;
	}

	@Override
	public boolean respondtoEvent(File f) {
        boolean isSuccessful = false;
        logger.info("received UserIdentity change. Updating/adding users and group");
        scheduleDirectoryUserImport();
        // Set unconditionally: a failed or duplicate job creation still counts as success here.
        isSuccessful = true;      
		return isSuccessful;
	}
	
    private void scheduleDirectoryUserImport() {
        // Raw RepositoryParam carrying only an empty user name; no request source is set, unlike
        // the patch-history handler's ServiceParam.
        RepositoryParam<?> repositoryParam = new RepositoryParam().userName("");
        DirectoryUserImportImmediate directoryUserImportSchedule = new DirectoryUserImportImmediate();
        // The schedule type is the only field set on the job model before it is created.
        directoryUserImportSchedule.setScheduleType(JobExecutionType.IMMEDIATE);
        logger.info("Scheduling User import task to sync the new updated users from AD");
        try {
            jobExecutionRepository.create(DirectoryUserImportImmediate.class,directoryUserImportSchedule, repositoryParam);
        } catch (JobExceptions.JobCreateException | JobExceptions.JobAlreadyExistsException e) {
            logger.error("User import task failed",e);
        }
    }
}
