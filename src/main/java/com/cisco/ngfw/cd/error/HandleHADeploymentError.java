/*
 * Provides one lazily created instance whose handlers, one per high-availability deployment
 * failure point, each write only an error log line.
 */
package com.cisco.ngfw.cd.error;

import org.apache.log4j.Logger;

public class HandleHADeploymentError {
	private static Logger logger = Logger.getLogger(HandleHADeploymentError.class);

	private static HandleHADeploymentError INSTANCE = null;

	private HandleHADeploymentError() {
	} 
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static HandleHADeploymentError getInstance(){
		if (null == INSTANCE) {
			INSTANCE = new HandleHADeploymentError();
		}
		return INSTANCE;
	}
	
	
	public void handlePrepareError(){
		logger.error("handlePrepareError ");
	}
	
	public void handleAppConfigError(String error){
		// Logs only the handler's name; the error text passed in does not appear in the message.
		logger.error("handleAppConfigError ");
	}
	
	public void handleAppConfigSignal(String error){
		logger.error("handleAppConfigSignal ");
	}

	public void handleLinaConfigApply(String error){
		logger.error("handleLinaConfigApply ");
	}

}
