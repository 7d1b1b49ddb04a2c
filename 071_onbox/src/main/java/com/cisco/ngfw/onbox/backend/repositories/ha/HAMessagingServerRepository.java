/*
 * Starts and stops a messaging server bound to this node's own tap interface IP in an HA pair.
 * startMessagingServer reads the HA status with a forced-operation parameter and skips a missing
 * or SINGLE_NODE status. Otherwise it picks the primary IP for the primary role and the secondary
 * IP for the secondary role, then starts the server with the configured port and thread count.
 * stopMessagingServer stops the instance and clears the field.
 */
package com.cisco.ngfw.onbox.backend.repositories.ha;

import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.messaging.server.NGFWMessagingServer;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * SpringBoot Repository of HA Messaging Server.
 */
public class HAMessagingServerRepository {
    @Autowired
    HAStatusRepository haStatusRepository;

    @SuppressWarnings("unchecked")
    private final RepositoryParam param        = new RepositoryParam().userName("system-user").forceOperation(true);

    private NGFWMessagingServer   ngfwMessagingServer;

    @Value("${ha.messaging.portNo}")
    private int                   serverPortNo;

    @Value("${ha.messaging.numberOfThreads}")
    private int                   numberOfThreads;

    @Value("${ha.messaging.tapInterfaceIpPrimary}")
    private String                tapInterfaceIpPrimary;

    @Value("${ha.messaging.tapInterfaceIpSecondary}")
    private String                tapInterfaceIpSecondary;

    private static Logger         logger               = LoggerFactory.getLogger(HAMessagingServerRepository.class);

    public void startMessagingServer() {
        HAStatus haStatus = haStatusRepository.getEntity(null, param);
        if (haStatus == null || haStatus.getNodeState() == HANodeState.SINGLE_NODE) {
            logger.info("skipping messaging server boot as node state is SINGLE");
            return;
        }
        // The server object is created before the role is checked, so for an unrecognised role the
        // field keeps a server that was never started, and stopMessagingServer will still call
        // stopServer on it.
        ngfwMessagingServer = new NGFWMessagingServer();
        String ipAddress = null;
        switch (haStatus.getNodeRole()) {
        case HA_PRIMARY:
            // The server binds to this node's own IP, while the client repository dials the peer's
            // IP.
            ipAddress = tapInterfaceIpPrimary;
            break;
        case HA_SECONDARY:
            ipAddress = tapInterfaceIpSecondary;
            break;
        default:
            break;
        }
        if (ipAddress != null) {
            logger.info("trying to start messaging server on ip : " + ipAddress);
            ngfwMessagingServer.startServer(ipAddress, serverPortNo, numberOfThreads);
        } else {
            logger.info("couldn't retrieve ipAddress for the messaging server, skipping messaging server boot");
        }
    }

    public void stopMessagingServer() {
        logger.info("trying to shutdown messaging server");
        // After one stop the field is null, so a repeated call only writes the log line.
        if (ngfwMessagingServer != null) {
            ngfwMessagingServer.stopServer();
            ngfwMessagingServer = null;
        }
    }
}
