/*
 * Runs after a successful HA break. It resets the stored HA configuration, then, when the node was
 * not active-standby and an interface option is set, calls disableInterfaces with the hardware
 * names chosen for standby and, for ENABLE_WITH_STANDBY_IP, moves interfaces onto their standby
 * addresses. The id sets are filled in place by HaBreakUtils.determineGroupIds, and only for
 * ENABLE_WITH_STANDBY_IP. For any other non-null option they stay empty when handed on. Stopping
 * the messaging components and preparing the next deployment run on every path.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.ha.HAMessagingClientRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAMessagingServerRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAPublisherRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HASubscriberRepository;
import com.cisco.ngfw.onbox.backend.repositories.util.HaBreakUtils;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.BreakHAStatus;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.ssp.service.InterfaceBaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.zeromq.ZMQException;

@Component
public class SuccessfulHABreakCleanupTask extends FTDDeploymentTask {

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

    @Override
    protected void execute() {
        deploymentRepository.resetHAConfiguration();
        // The cast requires the deployment status in the context to be a BreakHAStatus; any other
        // status type throws ClassCastException here.
        BreakHAStatus breakHAStatus = (BreakHAStatus) context.getDeploymentStatus();
        logger.debug("context.wasActiveStandby(): {}", context.wasActiveStandby());
        // With a null interface option the whole interface block is skipped, but the messaging
        // stop and setInfoForNextDeploy below still run.
        if (!context.wasActiveStandby() && breakHAStatus.getInterfaceOption() != null) {
            // this cleanup only needs to be performed if the node is not in active-standby state
            Set<String> ecMemberIds = new TreeSet<>();
            // These sets, together with ecMemberIds, are outputs that determineGroupIds fills.
            // TreeSet keeps the ids sorted and drops duplicates.
            Set<String> bgiMemberIds = new TreeSet<>();
            Set<String> subInterfaceIds = new TreeSet<>();
            Set<String> requiredForStandbyIds = new TreeSet<>();
            List<AddressableNetworkInterface> interfaces = new ArrayList<>();

            if (breakHAStatus.getInterfaceOption() == BreakHAStatus.InterfaceOption.ENABLE_WITH_STANDBY_IP) {
                interfaces.addAll(configurationEntityRepository.getAllDeployedObjectsOfType(
                        AddressableNetworkInterface.class, context.getParam()));
                HaBreakUtils.determineGroupIds(configurationEntityRepository, containerEntityRepository, context.getParam(), interfaces,
                        ecMemberIds, bgiMemberIds, subInterfaceIds, requiredForStandbyIds);
            }

            // The hardware names come from requiredForStandbyIds. That set is empty unless the
            // option is ENABLE_WITH_STANDBY_IP, so for other options an empty input is passed.
            Set<String> hwNamesToStayEnabled = HaBreakUtils.getStandbyHardwareNamesToStayEnabled(requiredForStandbyIds,
                    configurationEntityRepository, containerEntityRepository, context.getParam());
            deploymentRepository.disableInterfaces(hwNamesToStayEnabled);
            // On a hardware profile containing "ssp-platform", the same names are also passed to
            // interfaceBaseService, in addition to the deploymentRepository call.
            if (((String) System.getProperties().get("application.hwprofile")).contains("ssp-platform")) {
                interfaceBaseService.disableInterfaces(hwNamesToStayEnabled);
            }
            // Migration uses the interfaces and group ids collected above, and runs only after the
            // disable calls have been made.
            if (breakHAStatus.getInterfaceOption() == BreakHAStatus.InterfaceOption.ENABLE_WITH_STANDBY_IP) {
                deploymentRepository.migrateToStandbyAddresses(interfaces, bgiMemberIds, ecMemberIds,
                        requiredForStandbyIds, context.getParam());
            }
        }

        // Runs whether or not the interface cleanup happened, including when the node was
        // active-standby.
        stopHaMessagingServer();

        setInfoForNextDeploy(context.wasActiveStandby(), breakHAStatus.getInterfaceOption());
    }

    /**
     * Picks how the next deployment is treated. If the node was not active-standby and an option
     * is set, it clears the context checksum, clears the stored checksum and sets forceDeployment.
     * Otherwise, if isClearLinaChecksumAfterDeploy is true, it only clears the stored checksum. If
     * neither holds, nothing is written.
     */
    private void setInfoForNextDeploy(boolean wasActiveStandby, BreakHAStatus.InterfaceOption interfaceOption) {
        if (!wasActiveStandby && interfaceOption != null) {
            logger.info("resetting deploy checksum so next deployment is a full deployment");
            context.setLinaChecksumBeforeDeployment(null);
            // reset the deployed checksum
            DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
            deploymentInfo.setLastDeployedConfigChecksum(null);
            deploymentInfo.setForceDeployment(Boolean.TRUE);
            deploymentRepository.updateDeploymentInfo(deploymentInfo);
        } else if (context.isClearLinaChecksumAfterDeploy()) {
            // active break, but the next normal deployment needs to be a full deployment
            logger.info("active break but next normal deployment is to be full");
            // reset the deployed checksum
            DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
            deploymentInfo.setLastDeployedConfigChecksum(null);
            deploymentRepository.updateDeploymentInfo(deploymentInfo);
        }
    }

    /**
     * All four stops share one try block. A ZMQException from an earlier stop skips the later
     * ones; it is logged and not rethrown, so execute still continues to setInfoForNextDeploy.
     */
    private void stopHaMessagingServer() {
        try {
            haMessagingServerRepository.stopMessagingServer();
            haMessagingClientRepository.stopMessagingClient();
            haPublisherRepository.stopPublisher();
            haSubscriberRepository.stopSubscriber();
        } catch (ZMQException e) {
            logger.error("encountered exception while stopping messaging services - " + e.getMessage());
        }
    }
}
