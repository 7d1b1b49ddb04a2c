/*
 * Copies a hostname changed through the CLI into the application's single DeviceHostname entity
 * when the watched marker file appears. respondtoEvent calls processHostname, which gets the OS
 * hostname from CLISyncPlatformHostnameReader and passes it to updateAppHostname; that method
 * compares it with the stored value and writes only when they differ. An entry in the marker
 * directory is deleted only after a run returns true.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("hostname")
public class HandleCLISyncHostnameEvent implements HandleChangeEvent {

	private static final long DEFAULT_LOCK_TIMEOUT = 10000;
	/**
	 * Path ending in a name pattern; this class only takes its parent directory, so the pattern is
	 * never matched against file names here.
	 */
	private static final String fileToBeWatched = "/ngfw/var/cisco/ngfwWebUi/clisyncer/hostname/hostname[0-9]*";
	private static Logger logger = LoggerFactory.getLogger(HandleCLISyncHostnameEvent.class);

	@Autowired
	ManagementEntityService managementEntityService;
	
        @Autowired
        ConfigurationEntityService configurationEntityService;
        
        @Autowired
        CLISyncPlatformHostnameReader cliSyncPlatformHostnameReader;

	
        /**
         * f is ignored, and the marker stays in place when processing fails.
         */
        @Override
        public boolean respondtoEvent(File f) {

	   boolean res=processHostname();

	   if (res)
              removeHostnameChangeMarkerFile();

		return res;
	}
	
	/**
	 * Runs the sync with a default ServiceParam.
	 */
	public boolean processHostname() {
		
		return processHostname(new ServiceParam());
		
		
	}
	
	/**
	 * A null reader result returns false without touching the database.
	 */
	public boolean processHostname(final ServiceParam serviceParam) {
				
		// Read and parse Hostname
		DeviceHostname osDeviceHostname = cliSyncPlatformHostnameReader.getOSHostnameInfo();
                if(null==osDeviceHostname) return false;
 		//Save any changes back to the database

		if (!updateAppHostname(osDeviceHostname, serviceParam))
		   	return false;
				
		return true;
		        
	}


	@WriteLock(timeout=DEFAULT_LOCK_TIMEOUT)
	protected boolean updateAppHostname(DeviceHostname osDeviceHostname)
	{
		return updateAppHostname(osDeviceHostname, new ServiceParam());
	}

	/**
	 * A failure in getAll is only logged; the collection then stays empty, so the size check below
	 * returns false.
	 */
	@WriteLock(timeout=DEFAULT_LOCK_TIMEOUT)
	protected boolean updateAppHostname(DeviceHostname osDeviceHostname, final ServiceParam serviceParam)
	{	
		Collection<DeviceHostname> appDeviceHostnameCollection = Collections.emptyList(); 
        	try {
			appDeviceHostnameCollection = configurationEntityService.getAll(DeviceHostname.class,serviceParam).getEntities();
		} catch (NGFWApplicationException e) {
			logger.error("Error while retrieving DeviceHostName", e);
		}

                // Exactly one stored hostname must exist; otherwise nothing is changed.
                if(appDeviceHostnameCollection.size() != 1) {
		  logger.error("Too many or too few hostnames");
		  return false;
		}

                  String appDeviceHostname = appDeviceHostnameCollection.iterator().next().getHostname();
                  // Exact, case-sensitive string comparison; equal hostnames return true without
                  // any write.
                  if(osDeviceHostname.getHostname().compareTo(appDeviceHostname) != 0) {
		     DeviceHostname deviceHostname = appDeviceHostnameCollection.iterator().next();
		     deviceHostname.setHostname(osDeviceHostname.getHostname());
		     try {
			 logger.info("Hostname has been changed through the CLI, syncronizing");
		         // A failed update returns false, so the marker file is kept.
		         configurationEntityService.update(DeviceHostname.class, deviceHostname, serviceParam);
		     }catch(NGFWApplicationException nae) {
  			logger.error("Unable to save hostname", nae);
			return false;
		      }
                  }

                  return true;

	}



	/**
	 * Deletes the first entry listFiles returns from the marker's directory; nothing happens if
	 * the directory is empty or cannot be listed.
	 */
	private void removeHostnameChangeMarkerFile() {
		File dir = new File(fileToBeWatched).getParentFile();
		File fileList[] = dir.listFiles();
		if (null != fileList && fileList.length >= 1)
			fileList[0].delete();
	}



	  /**
	   * The watcher gets this pattern path; deletion uses only its parent.
	   */
	  @Override
    	  public String getPathOfFileToBeWatched() {
        	return fileToBeWatched;
    	  }

    	  @Override
    	  public boolean isMonitoringForCreation() {
        	return true;
    	  }

}
