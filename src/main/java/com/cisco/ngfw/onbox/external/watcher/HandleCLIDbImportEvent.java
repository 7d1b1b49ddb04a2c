package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.backend.services.JobExecutionService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.HaConfigSyncImmediate;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Watching for file triggered by CLI upon a DB import. When that happens, follow up with
 * an immediate database import task for the transaction id read from the trigger file.
 *
 */
@Component
@Qualifier("import")
public class HandleCLIDbImportEvent implements HandleChangeEvent {

	private static Logger logger = LoggerFactory.getLogger(HandleCLIDbImportEvent.class);
	
	@Value("${dbImportEvent.location}")
	public String fileToBeWatched;
	
	@Value("${haSync.filesToBundle.location}")
	public String haSyncFile;
	
	@Autowired
	JobExecutionService jobExecutionService;
	
	
	@Override
	public String getPathOfFileToBeWatched() {
		return fileToBeWatched;
	}

	@Override
	public boolean isMonitoringForCreation() {
		return true;
	}

	@Override
	public boolean respondtoEvent(File f) {
		
		// The trigger file is looked up in the watched file's directory under the name of the file
		// from the event.
		String locatedPath = new File(fileToBeWatched).getParent() + "/" + f.getName();
		File triggerFile = new File(locatedPath);
		Long transactionId = null;

		// If the trigger file is absent, no transaction id is read and the import is scheduled
		// with a null id.
		if (triggerFile != null && triggerFile.exists()) {

			try {
				String triggerFileContents = FileUtils.readFileToString(triggerFile);
				// The file must hold only a decimal number apart from surrounding whitespace.
				// Other text throws NumberFormatException, which is caught and logged below. parseLong
				// never returns null, so the null check below never fires.
				transactionId = Long.parseLong(triggerFileContents.trim());
				if (transactionId == null) {
					logger.error("DB Update - Unable to find the transactionId for " + triggerFileContents);
					return false;
				}
			} catch (IOException ioe) {
				logger.error("DB Update - Unable to find the OOB file that triggered update " + f.getName());
				return false;
			} catch (NumberFormatException nfe) {
				logger.error("DB Update - Unable to find the transactionId in " + f.getName());
				return false;
			}
		}
		// The marker is removed before scheduling, so a failed schedule does not fire again for
		// the same trigger.
		removeMarkerFile();

		// initiate DB import
		scheduleDbImport(transactionId);

		// Returns true even if scheduling fails, because that failure is only logged.
		return true;

	}
	
	private void scheduleDbImport(Long transactionId) {
		HaConfigSyncImmediate dbImportSchedule = new HaConfigSyncImmediate(transactionId, Boolean.FALSE);
		dbImportSchedule.setScheduleType(JobExecutionType.IMMEDIATE);

		logger.info("Scheduling database import task.");
		try {
			// The job is created with an empty user name and runs immediately.
			jobExecutionService.create(HaConfigSyncImmediate.class,
					dbImportSchedule, new ServiceParam().userName(""));
		} catch (NGFWApplicationException e) {
			logger.error("Failed database import task:" + e.getMessage());
		}
	}

	
	private void removeMarkerFile() {
		File dir = new File(fileToBeWatched).getParentFile();
		
		File[] fileList = dir.listFiles();
		if (fileList != null && fileList.length >= 1) {
			
	          // Only the first entry returned by listFiles is deleted, and that order is
	          // unspecified, so the directory is assumed to hold just the marker.
	          fileList[0].delete(); 
	       } 
	}


}
