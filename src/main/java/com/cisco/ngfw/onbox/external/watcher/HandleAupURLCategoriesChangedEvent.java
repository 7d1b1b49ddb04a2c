/*
 * Reloads the URL categories when the watched category file changes, by rerunning the URL category
 * bootstrap. Only changes are reported for this file, not creations, since isMonitoringForCreation
 * returns false.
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

@Component("aupUrlCategories")
public class HandleAupURLCategoriesChangedEvent implements HandleChangeEvent {
	@Value("${aupCategoryFileLocation.location}")
    public String fileToBeWatched;
	
	private static Logger logger=LoggerFactory.getLogger(HandleAupURLCategoriesChangedEvent.class);
	
	@Autowired
	private URLCategoryBootstrap urlCategoryBootstrap;
	
	@Override
	public boolean respondtoEvent(File f) {
		boolean isSuccessful=false;
		try{
			logger.info("Updating AUP Categories.");
			logger.info("Waiting for CloudAgent to write the file.");
			// Waits ten seconds so the file's writer can finish before the bootstrap reads it,
			// which blocks the handler thread for that whole time.
			Thread.sleep(10000);
			urlCategoryBootstrap.bootstrapEntities(false);
			isSuccessful=true;
		}catch(NGFWApplicationException ngfae){
			logger.error("Could not update URL AUP Categories ",ngfae);
		}catch(InterruptedException e){
			logger.error("Sleep Interrupted ",e);
		}
		
		
		// False if the bootstrap failed or the sleep was interrupted.
		return isSuccessful	;
	}

	@Override
	public String getPathOfFileToBeWatched() {
		return this.fileToBeWatched;
	}


	@Override
	public boolean isMonitoringForCreation() {
		return false;
	}

}
