/*
 * Subclass that replaces the reset with a log line, so the listener callbacks run without
 * launching the Perl command.
 */
package com.cisco.ngfw.onbox.backend.URLFiltering;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLFilteringManagerMock extends URLFilteringManager {
    private static final Logger logger = LoggerFactory.getLogger(URLFilteringManagerMock.class);

    @Override
    void resetTalosRegistrationInfo(){
        logger.info("Reset Talos Registration Mock Invoked.");
    }
}
