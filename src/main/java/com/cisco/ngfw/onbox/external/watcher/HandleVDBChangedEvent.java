/*
 * Responds to a VDB marker-file change in two steps: it first posts a VDB event carrying a success
 * code and a status string on the event bus, then reloads applications. The event is posted before
 * the reload and regardless of its outcome, so listeners see success even when the reload then
 * fails and false is returned.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.backend.repositories.util.BootstrapEvent;
import com.cisco.ngfw.onbox.backend.repositories.util.VDbEvent;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.data.ApplicationBootstrap;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * 
 * Handle the changed Event for the VDB: posts a VDB completion event
 * and reloads the applications.
 * 
 */
@Component
@Qualifier("vdb")
public class HandleVDBChangedEvent implements HandleChangeEvent{

	private static final String fileToBeWatched = "/var/sf/ngfw_vdb/vdb.run";
	private static Logger logger = LoggerFactory.getLogger(HandleVDBChangedEvent.class);
	
	@Autowired
	private ApplicationBootstrap appsBootstrap;
	
	@Autowired
    private NGFWEventBus eventBus;
	
	@Override
	public String getPathOfFileToBeWatched() {
		return fileToBeWatched;
	}

	@Override
	public boolean isMonitoringForCreation() {
		// Returning false keeps this handler out of the watcher's startup pass over existing
		// files.
		return false;
	}

	@Override
	public boolean respondtoEvent(File f) {
        boolean isSuccessful = false;
        VDbEvent vdbEvent = new VDbEvent();
        vdbEvent.setErrorCode(BootstrapEvent.SUCCEEDED);
        vdbEvent.setStatus("ngfw.vdb.perl.complete");
        // Posted before the reload, so subscribers cannot tell from this event whether the
        // application reload below succeeded.
        eventBus.post(vdbEvent);
        try {
        	logger.info("received VDB update. Updating/adding apps and tags");
			// Success is set only when the bootstrap returns without throwing
			// NGFWApplicationException.
			appsBootstrap.bootstrapEntities(false);
			isSuccessful = true;
		} catch (NGFWApplicationException e) {
			logger.error("could not update apps ", e);
		}
        
		return isSuccessful;
	}
}
