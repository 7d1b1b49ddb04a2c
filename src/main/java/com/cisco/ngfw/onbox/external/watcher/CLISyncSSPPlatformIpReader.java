/*
 * Reads the management IP settings from the platform through the management IP service; a service
 * failure is logged and yields null instead of an exception.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.ssp.service.ManagementIPService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CLISyncSSPPlatformIpReader implements CLISyncPlatformIpReader {

	private static Logger logger = LoggerFactory.getLogger(CLISyncSSPPlatformIpReader.class);
	@Autowired
	ManagementIPService managementIPService;

	@Override
	public ManagementIP getOSIpInfo() {
		try {
			return managementIPService.getObject();
		} catch (ApplicationException ae) {
			logger.error("Unable to get Platform IP", ae);
		}
		// Reached only after the service exception has been logged.
		return null;
	}
}
