/*
 * Runs a Perl one-liner in a child process, loading the FlyLoader module and evaluating the
 * SF::Cloud::Beaker::resetRegistrationInfo() expression. The call goes through the injected
 * process helper with the TIMEOUT limit. The result is only logged, by exit code.
 */
package com.cisco.ngfw.onbox.backend.URLFiltering;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class URLFilteringManager {
	
	
	private static final Logger logger = LoggerFactory.getLogger(URLFilteringManager.class);
	
	/**
	 * Spring fills this field only for container-managed instances, and resetTalosRegistrationInfo
	 * dereferences it with no null check.
	 */
	@Autowired
	ProcessTaskHelper processTaskHelper;
	
	private final String RESET_TALOS_REGISTRATION_INFO =
			"SF::Cloud::Beaker::resetRegistrationInfo()";

	protected static final int TIMEOUT = 30000;
	
	public void resetTalosRegistrationInfo() {
		String perlCommands[] = { "perl", "-MFlyLoader", "-e", RESET_TALOS_REGISTRATION_INFO };

		ProcessResponse urlFilterResponse = processTaskHelper.executeWithTimeout(perlCommands, TIMEOUT, true);
		// A non-zero exit code is only logged; nothing is thrown, so callers cannot tell that the
		// reset failed.
		if(urlFilterResponse.getExitCode() != 0) {
			logger.error("Reset Talos Registration Info not updated.");
		} else {
			logger.info("Talos Registration Reset successful.");
		}
	}


}
