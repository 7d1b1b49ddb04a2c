/*
 * Turns CLI password-change marker files into events. When notified, it scans passwordChangeDir
 * for each file whose name starts with passwordChangeFileRoot and takes the rest of the name as
 * the user name. It posts a ChangePasswordEventData for that user on the event bus and deletes the
 * file. The watcher gets the file pattern from getPathOfFileToBeWatched and
 * isMonitoringForCreation, and respondtoEvent returns false if any file failed.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.ngfweventbus.data.ChangePasswordEventData;

import java.io.File;
import java.io.FilenameFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * this class handles password changes made via the cli
 * for every password change file found, a password change event is posted for the
 * affected user and the file is deleted
 *
 */
@Component
@Qualifier("password")
public class CLIPasswordChangedEvent implements HandleChangeEvent{

	@Autowired
	NGFWEventBus ngfwEventBus;
	
    @Value("${cliPasswordChangeNotify.directory}")
    public String passwordChangeDir;
    
    @Value("${cliPasswordChangeNotify.file}")
    public String passwordChangeFileRoot;
    
    private static Logger logger = LoggerFactory.getLogger(CLIPasswordChangedEvent.class);

	@Override
	public boolean respondtoEvent(File f) {
		logger.info("CLIPasswordChangedEvent.respondtoEvent() - starts, file is: {}", ((f == null) ? "NULL" : f.getAbsolutePath()));
		boolean isSuccessful = true;
		// The file passed in is only logged; the directory is rescanned, so one notification
		// handles every pending marker file, including ones created together.
		File[] filelist = getPasswordChangedFiles();
		for(File file : filelist) {

			// Deletion sits in finally, so a marker is removed even when posting fails and is not
			// handled again on a later event.
			try {
				// The user name is the file name minus the root prefix: for a root R, a file named
				// R followed by admin yields admin.
				String username = file.getName().substring(passwordChangeFileRoot.length());
				logger.info("password changed via CLI for user " + username);
				ChangePasswordEventData eventData = new ChangePasswordEventData(username, null);
				ngfwEventBus.post(eventData);
				logger.debug("sessions cleared for user " + username);
			} catch (Exception e) {
				logger.error("Exception when clearing sessions for this file: " + e.getMessage() + "" + file.getName());
				isSuccessful = false;
			} finally {
				// delete the file
				file.delete();
				logger.info("deleted password change file " + file.getAbsolutePath());
			}
		}

		return isSuccessful;		
	}

	private File[] getPasswordChangedFiles() {
		File dir = new File(passwordChangeDir);

		FilenameFilter filter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				if(name.startsWith(passwordChangeFileRoot)){
					return true;
				}else{
					return false;
				}
			}
		};
		File[] fileList = dir.listFiles(filter);
		return fileList;
	}

	@Override
	/**
	 * this file is created with the user name appended to a file name
	 */
	public String getPathOfFileToBeWatched() {
		// The suffix ".+" is regular-expression syntax for one or more characters, since the
		// user-name part of the file name varies.
		return passwordChangeDir + passwordChangeFileRoot + ".+";
	}

	@Override
	public boolean isMonitoringForCreation() {
		return true;
	}

}
