package com.cisco.ngfw.onbox.external.data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class implements the dev mock of Smart agent Creation. All the other work
 * is done in the super class.
 *
 */
public class SmartAgentConnectionBootstrapMock
        extends SmartAgentConnectionBootstrap {

    private static final Logger logger = LoggerFactory
            .getLogger(SmartAgentConnectionBootstrapMock.class);

    /**
     * Writes no file, so it never needs the config path or filesystem access.
     */
    @Override
    public void createSmartAgentConfFile() {
        logger.info("Create SmartAgentConfig Mock invoked.");
    }
}
