/*
 * Reloads URL threat categories when the watched category file changes, after a fixed ten-second
 * pause. The pause blocks the calling thread, so the directory watcher handles no other events
 * until it ends. A failed reload or an interrupted sleep is logged and reported as false.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.data.URLCategoryBootstrap;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 
 * Handle the changed Event for Threat URL Categories
 * by reloading the URL categories.
 * 
 */
@Component("threatUrlCategories")
public class HandleThreatURLCategoriesChangedEvent implements HandleChangeEvent {

    @Value("${threatCategoryFileLocation.location}")
    public String fileToBeWatched;

    private static Logger logger = LoggerFactory.getLogger(HandleThreatURLCategoriesChangedEvent.class);
    
    @Autowired
    private URLCategoryBootstrap urlCategoryBootstrap;


    @Override
    public boolean respondtoEvent(File f) {

        boolean isSuccessful = false;

        try {
        	logger.info("Updating Threat Categories.");
            // give the writer time to finish the file
        	logger.info("Waiting for CloudAgent to write the file.");
        	// The pause is 10000 ms; if it is interrupted, the reload is skipped and false is
        	// returned.
        	Thread.sleep(10000);        			
            // Success is set only if the bootstrap returns without throwing
            // NGFWApplicationException.
            urlCategoryBootstrap.bootstrapEntities(false);
            isSuccessful = true;
        } catch (NGFWApplicationException ngfae) {
            logger.error("Could not update URL Threat Categories ", ngfae);
        } catch (InterruptedException e) {
			logger.error("Sleep Interrupted ", e);
		}

        return isSuccessful;
    }

    @Override
    public String getPathOfFileToBeWatched() {
        return fileToBeWatched;
    }

    @Override
    public boolean isMonitoringForCreation() {
        // Modification-only, so the watcher's startup pass over existing files skips this handler.
        return false;
    }
}
