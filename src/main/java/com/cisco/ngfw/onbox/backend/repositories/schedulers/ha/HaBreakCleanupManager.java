package com.cisco.ngfw.onbox.backend.repositories.schedulers.ha;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAMessagingClientRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAMessagingServerRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAPublisherRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HASubscriberRepository;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.HaBreakCleanupImmediate;
import com.cisco.ngfw.onbox.models.JobHistoryHaBreakCleanup;
import com.cisco.ngfw.onbox.ssp.service.InterfaceBaseService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class takes care of HA Break cleanup.
 * The main tasks of this class are:
 * - Reset the HA configuration in the device
 * - Disable the Physical Interfaces for the device
 * - Clear the last deployed config checksum and force the next deployment
 * - Stop all the Message Clients and Publisher Channel for the device
 */
public class HaBreakCleanupManager extends ScheduleHandler<HaBreakCleanupImmediate, JobHistoryHaBreakCleanup> {

    private static Logger logger = LoggerFactory.getLogger(HaBreakCleanupManager.class);

    private HaBreakCleanupImmediate haBreakCleanupImmediate;

    @Autowired
    DeploymentRepository deploymentRepository;

    @Autowired
    InterfaceBaseService interfaceBaseService;

    @Autowired
    HAMessagingServerRepository haMessagingServerRepository;

    @Autowired
    HAMessagingClientRepository haMessagingClientRepository;

    @Autowired
    HAPublisherRepository haPublisherRepository;

    @Autowired
    HASubscriberRepository haSubscriberRepository;


    /**
     * Used when the job is scheduled; the immediate entity is kept for the job history base class.
     */
    public HaBreakCleanupManager(HaBreakCleanupImmediate haBreakCleanupImmediate) {
        super(haBreakCleanupImmediate,JobHistoryHaBreakCleanup.class);

        this.haBreakCleanupImmediate = haBreakCleanupImmediate;
    }

    public HaBreakCleanupManager()
    {
    }

    /**
     * This method takes care of cleaning up the device after break of HA.
     */
    @Override
    protected void execute() {

        logger.debug("begin HA standby break cleanup");

        // reset the HA configuration
        deploymentRepository.resetHAConfiguration();


        // disable the Physical Interfaces for the device
        deploymentRepository.disablePhysicalInterfaces(true);

        DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();

        // Clear the checksum and force the next deployment
        deploymentInfo.setLastDeployedConfigChecksum(null);
        deploymentInfo.setForceDeployment(Boolean.TRUE);
        deploymentRepository.updateDeploymentInfo(deploymentInfo);

        // disabling interfaces on ssp platform
        String hwprofile = (String) System.getProperties().get("application.hwprofile");
        if ("ssp-platform".equalsIgnoreCase(hwprofile)) {
            interfaceBaseService.disableInterfaces();
        }

        //Stop all the Message Clients and Publisher Channel for the device
        haMessagingServerRepository.stopMessagingServer();
        haMessagingClientRepository.stopMessagingClient();
        haPublisherRepository.stopPublisher();
        haSubscriberRepository.stopSubscriber();

        logger.debug("finish HA standby break cleanup");
    }

}
