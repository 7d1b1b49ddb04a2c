/*
 * After a successful HA join, starts the messaging server, client, publisher and subscriber in
 * that order. It then calls pingOverLinaHA and finally refreshes the HA status cache.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAMessagingClientRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAMessagingServerRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAPublisherRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HASubscriberRepository;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.zeromq.ZMQException;

@Component
public class SuccessfulHAJoinCleanupTask extends FTDDeploymentTask {
    /**
     * This static field hides the inherited logger, so this class's messages carry its own name.
     */
    private static Logger logger = LoggerFactory.getLogger(SuccessfulHAJoinCleanupTask.class);

    @Autowired
    HAMessagingClientRepository haMessagingClientRepository;

    @Autowired
    HAMessagingServerRepository haMessagingServerRepository;

    @Autowired
    HASubscriberRepository haSubscriberRepository;

    @Autowired
    HAPublisherRepository haPublisherRepository;

    @Autowired
    DeploymentUtils deploymentUtils;

    @Autowired
    HAStatusRepository haStatusRepository;

    @Override
    protected void execute() {
        turnOnHaMessaging();

        // Refreshed only after messaging has been started and the ping has been sent.
        haStatusRepository.updateCache();
    }

    /**
     * A ZMQException aborts the remaining starts, is logged and swallowed. pingOverLinaHA sits
     * outside the try, so it runs even when a start fails.
     */
    private void turnOnHaMessaging() {
        try {
            haMessagingServerRepository.startMessagingServer();
            haMessagingClientRepository.startMessagingClient();
            haPublisherRepository.startPublisher();
            haSubscriberRepository.startSubscriber();
        } catch (ZMQException e) {
            logger.error("encountered exception while starting messaging services - " + e.getMessage());
        }
        deploymentUtils.pingOverLinaHA();
    }
}
