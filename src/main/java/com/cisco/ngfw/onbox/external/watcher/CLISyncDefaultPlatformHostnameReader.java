/*
 * Reads the device hostname by running the OS hostname command and wraps it in a DeviceHostname,
 * returning null when the command output is unusable.
 */
package com.cisco.ngfw.onbox.external.watcher;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CLISyncDefaultPlatformHostnameReader implements CLISyncPlatformHostnameReader {

	private static Logger logger = LoggerFactory.getLogger(CLISyncDefaultPlatformHostnameReader.class);

	@Autowired
	ProcessTaskHelper processTaskHelper;

	@Override
	public DeviceHostname getOSHostnameInfo() {
		DeviceHostname deviceHostname = new DeviceHostname();
		String[] cmd = new String[] { "hostname" };
		// Waits at most 1000 ms for the command.
		ProcessResponse processResponse = processTaskHelper.executeWithTimeout(cmd, 1000L, false);
		// Exactly one output line is required; zero or several lines both count as failure.
		if (processResponse.getResult().size() != 1) {
			logger.error("Could not retreive hostname " + processResponse.getResult().size());
			return null;
		}
		deviceHostname.setHostname(processResponse.getResult().iterator().next());
		// The line is stored first so the error log can show it, but a non-zero exit code or an
		// empty name still yields null.
		if (processResponse.getExitCode() != 0 || deviceHostname.getHostname().isEmpty()) {
			logger.error(
					"Unable to get hostname from OS, error " + deviceHostname.getHostname() + processResponse.getExitCode());
			return null;
		}
		return deviceHostname;
	}
}
