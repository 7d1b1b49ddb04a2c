/*
 * Prepares an HA break by adding CLI that deletes the currently deployed HA configuration. It
 * first reads the live HA node states and records whether this node was active with a standby
 * peer. That fact and the requested interface option decide whether the break runs as a forced
 * operation. The forced flag is applied to the context's parameters before the CLI is generated,
 * so the CLI is created with the updated parameters.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.cli.deployment.OnDemandCliHandler;
import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.models.BreakHAStatus;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.relations.ActionType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DeployEntriesForHABreakTask extends FTDDeploymentTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeployEntriesForHABreakTask.class);

    private HAStatusRepository haStatusRepository;
    private OnDemandCliHandler onDemandCliHandler;

    @Lazy
    public DeployEntriesForHABreakTask(HAStatusRepository haStatusRepository, OnDemandCliHandler onDemandCliHandler) {
        this.haStatusRepository = haStatusRepository;
        this.onDemandCliHandler = onDemandCliHandler;
    }

    @Override
    protected void execute() {
        // get the currentHA model to pass for delta cli
        HAConfiguration currentHAConfig = deploymentRepository.getDeployedObjectByUuid(HAConfiguration.class, "76ha83ga-c872-11f2-8be8-8e45bb1943c0", context.getParam());
        // The deployment status must be a BreakHAStatus; any other status type makes this cast
        // throw ClassCastException.
        BreakHAStatus.InterfaceOption interfaceOption = ((BreakHAStatus)context.getDeploymentStatus()).getInterfaceOption();
        HAStatus haStatus = haStatusRepository.getEntity("",  context.getParam());
        // True only when this node is active and its peer is standby. Any other pair of states,
        // including both active, counts as not active/standby.
        boolean isActiveStandby = haStatus.getNodeState() == HANodeState.HA_ACTIVE_NODE && haStatus.getPeerNodeState() == HANodeState.HA_STANDBY_NODE;
        context.setWasActiveStandby(isActiveStandby);
        // Interfaces are cleared only when the node was not active/standby and an interface option is given
        boolean clearIntf = !isActiveStandby && interfaceOption != null;
        // If we're going to clear HA interfaces, then we should use forced operation
        context.setForcedDeployment(clearIntf);
        // The parameters returned by forceOperation replace those on the context before the CLI is
        // generated. Example: node active, peer standby, interface option set gives clearIntf
        // false and a non-forced operation.
        context.setParam(context.getParam().forceOperation(clearIntf));

        LOGGER.debug("isActiveStandby: {}, interfaceOption: {}", isActiveStandby, interfaceOption);
        LOGGER.info("Generating CLI for HA Break. Clear Interfaces: {}", context.isForcedDeployment());

        // Generates DEL CLI for the HA configuration read before the parameters changed, using the
        // parameters that now carry the forced flag.
        onDemandCliHandler.insertDeployingDeltaCli(currentHAConfig, ActionType.DEL, context.getParam());
    }

}
