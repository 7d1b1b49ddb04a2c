/*
 * Runs every registered database integrity checker when the CLI drops a marker file, and records
 * the combined outcome as PASS or FAIL in the result file. The old result file and the marker are
 * removed first, so a stale result can't be read while the checks run. The overall result is true
 * only if every checker passed.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.utils.DbIntegrityChecker;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * This class is triggered by a file drop from the CLI. Upon receiving that file, it triggers the integrity checks
 * Outcome of the checks is written to a file
 */

@Component
@Qualifier("dbinteg")
public class HandleCLIDbIntegrityCheck implements HandleChangeEvent {

	List<DbIntegrityChecker> checkers;

	@Value("${dbinteg.CLINotify.location}")
	public String fileToBeWatched;

	@Value("${dbinteg.CLINotify.result}")
	public String resultFile;
	
	@Autowired
	public HandleCLIDbIntegrityCheck(List<DbIntegrityChecker> checkers) {
		super();
		this.checkers = checkers;
	}
	
	private static Logger logger = LoggerFactory.getLogger(HandleCLIDbIntegrityCheck.class);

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
		
		logger.info("Starting a database integrity check, device will be unusable for a few minutes");
		deleteOldFiles();
		
		Boolean result = true;

		// Each checker runs even after an earlier one fails, so every failure gets logged; a
		// single false makes the whole result false.
		for (DbIntegrityChecker checker : checkers) {
			if (!checker.verifyIntegrity()) {
				result = false;
			}
		}
		try {
			// A write failure is only logged; the return value still reflects the checks.
			NGFWFileUtils.writeStringToFile(new File(resultFile), result ? "PASS" : "FAIL");
		} catch (IOException ioe) {
			logger.error("Unable to write results file", ioe);
		}
		
		if (result) {
			logger.info("Completed a database integrity check, device may return to normal operation");
		} else {
			logger.error("Failed database integrity check, please consult logs above for cause");
		}
		return result;
	}
	
	private void deleteOldFiles() {
		NGFWFileUtils.deleteQuietly(new File(resultFile));

		
		// remove the marker file
		File dir = new File(fileToBeWatched).getParentFile();
		// Deletes only the first entry that listFiles returns from the marker's directory, which
		// relies on the marker being the only file there.
		File[] fileList = dir.listFiles();
		if (fileList != null && fileList.length >= 1) {
			fileList[0].delete(); 
		} 
		
	}

}
