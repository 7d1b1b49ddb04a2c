/*
 * Replaces the scheduled feed refresh with a version that only logs, so no repository, feed or
 * download is touched.
 */
package com.cisco.ngfw.onbox.backend.daemons;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomFeedsUpdateDaemonMock extends CustomFeedsUpdateDaemon {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomFeedsUpdateDaemonMock.class);

    @Override
    public void updateCustomFeeds() {
        LOGGER.info("Feeds are not updated because of it is the mock daemon.");
    }
}
