/*
 * Reloads system information when the watched patch-history file reports a change, but only if the
 * file's modification time differs from the last one seen. That timestamp is kept in a static
 * field shared by every instance, so a repeated event for an unchanged file returns true without
 * touching the repository. The watched path comes from configuration and is also the path this
 * handler reports to the directory watcher; the file argument passed in is not read.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.models.SystemInformation;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Event Handler for patch history file changed event. If the patch history file
 * is modified, this event handler reloads the system information.
 */
@Component
@Qualifier("patchHistory")
public class HandlePatchHistoryChangedEvent implements HandleChangeEvent {

    @Autowired
    SystemInformationRepository systemInformationRepository;

    @Value("${patchHistoryFile.location}")
    private String fileToBeWatched;

    /**
     * Starts at zero, so the first event reloads unless lastModified also returns zero, which File
     * does when the file is missing or cannot be read.
     */
    private static long patchHistoryLastModified = 0;

    private static Logger logger = LoggerFactory.getLogger(HandlePatchHistoryChangedEvent.class);

    @Override
    public boolean respondtoEvent(File f) {
        boolean isSuccessful = true;
        File patchFile = new File(getPathOfFileToBeWatched());

        // verify the file is actually modified
        long lastModified = patchFile.lastModified();
        if (lastModified != patchHistoryLastModified) {
            logger.info("Patch History file has changed, updating SystemInformation...");
            // Recorded before the reload, so a failed reload is not retried until the timestamp
            // changes again.
            patchHistoryLastModified = lastModified;
            ServiceParam param = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
    
            SystemInformation systemInformation =
                systemInformationRepository.getEntity("default", param, true);
    
            // Success means only that the repository returned a non-null entity for "default".
            isSuccessful = systemInformation != null;
        }
        return isSuccessful;
    }

    @Override
    public String getPathOfFileToBeWatched() {
        return fileToBeWatched;
    }

    @Override
    public boolean isMonitoringForCreation() {
        // Returning true puts this handler in the directory watcher's startup pass, which calls
        // respondtoEvent for files already present whose names match the last path segment.
        return true;
    }
}
