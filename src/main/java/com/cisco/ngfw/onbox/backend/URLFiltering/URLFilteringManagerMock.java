/*
 * Overrides the reset with a single log line, so no process is started and the inherited helper is
 * never touched.
 */
package com.cisco.ngfw.onbox.backend.URLFiltering;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLFilteringManagerMock extends URLFilteringManager {

	private static final Logger logger = LoggerFactory.getLogger(URLFilteringManagerMock.class);

	@Override
	public void resetTalosRegistrationInfo() {
		logger.info("Reset Talos Registration Mock Invoked.");
	}
	
}
