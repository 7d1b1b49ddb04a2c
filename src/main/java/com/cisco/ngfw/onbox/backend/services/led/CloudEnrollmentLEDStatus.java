/*
 * Drives the platform's cloud-connectivity LED by running an external state tool through sudo,
 * passing the requested CloudEnrollmentLEDState as the tool's argument. It first asks
 * LowTouchProvisionHelper whether the platform supports auto-enrollment. It then runs the command
 * with a timeout and only logs the outcome, so no failure reaches the caller.
 */
package com.cisco.ngfw.onbox.backend.services.led;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.services.ltp.LowTouchProvisionHelper;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CloudEnrollmentLEDStatus {
	private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
	@Value("${platform.setLed.filePath}")
	private String platformLedStateManagerTool;
	private LowTouchProvisionHelper lowTouchProvisionHelper;
	private static final String LED_MANAGER_STATE = "state";
	private static final String SUDO = "/usr/bin/sudo";
	
	 /**
	  * The constant's name is passed verbatim as the tool's last argument, so renaming a constant
	  * changes the command line.
	  */
	 public enum CloudEnrollmentLEDState {
	    	NO_CLOUD_APP_ONLINE(), CLOUD_CONNECTED(), CLOUD_CONNECTION_FAILURE();
	}
	 
	 @Autowired
	 public CloudEnrollmentLEDStatus(LowTouchProvisionHelper lowTouchProvisionHelper) {
		 this.lowTouchProvisionHelper = lowTouchProvisionHelper;
	 }
	/**
	* Method to launch led_manger script to set the Cloud Connectivity LED status
	*
	*/
	public void setPlatformLEDCloudEnrollmentStatus(CloudEnrollmentLEDState cloudEnrollmentLEDState) {
		// On platforms without auto-enrollment support nothing is executed and the method returns
		// without logging above debug level.
		if (!lowTouchProvisionHelper.isAutoEnrollmentSupportedByCurrentPlatform()) {
			LOGGER.debug("Setting Platform Cloud Connectivity LED status for this platform is not supported");
			return;
		}
		// For example, this builds [/usr/bin/sudo, <configured tool path>, state,
		// CLOUD_CONNECTED]; the enum's default toString yields its name.
		String[] command = { SUDO, platformLedStateManagerTool, LED_MANAGER_STATE, cloudEnrollmentLEDState.toString()};
		LOGGER.info("Setting Platform Cloud Connectivity LED status to {} , {}", cloudEnrollmentLEDState, Arrays.toString(command));
		ProcessTaskHelper processTaskHelper = new ProcessTaskHelper();
		// Runs the tool with a timeout value of 8000.
		ProcessResponse processResponse = processTaskHelper.executeWithTimeout(command, 8000, true);
		// Only exit code 0 counts as success; any other code falls through to the error log and
		// the method returns normally.
		if (processResponse.getExitCode() == 0) {
			LOGGER.info("Platform LED status successfully set to {}", cloudEnrollmentLEDState);
			return;
		} 
		LOGGER.error("Error in setting platform LED status to {} , {}", cloudEnrollmentLEDState, processResponse.getResult().toString());
	}
}
