/*
 * Reads the device hostname from the platform through the hostname service for the CLI sync path.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;
import com.cisco.ngfw.onbox.ssp.service.DeviceHostnameService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CLISyncSSPPlatformHostnameReader implements CLISyncPlatformHostnameReader{

	private static Logger logger = LoggerFactory.getLogger(CLISyncSSPPlatformHostnameReader.class);
	
	@Autowired
	DeviceHostnameService deviceHostnameService;
	
	@Override
	public DeviceHostname getOSHostnameInfo() {
		try {
			return deviceHostnameService.getObject();
		} catch (ApplicationException ae) {
			// A failed lookup is logged and reported as null, so callers must treat null as
			// "platform hostname unavailable".
			logger.error("Unable to fetch Hostname from platform: ", ae);
			return null;
		}
	}

}
