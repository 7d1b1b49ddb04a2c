/*
 * Decides whether the device-wide "http server enable" command must be turned on or off, based on
 * which data interface management access entries allow HTTPS. For each inspected pair,
 * verifyHttpServerEnable adds 0 or 1 to running deploying and deployed totals. The totals are kept
 * in the runtime's cached data, so they persist across calls within one runtime. After the visit,
 * postCliGenAction compares the totals and emits at most one top-level command.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.ConfigEntityCliVisitor;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.devicesettings.DataInterfaceManagementAccess;
import com.cisco.ngfw.onbox.models.devicesettings.enums.DataInterfaceAccessProtocol;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class HttpEnableCli implements ConfigEntityCliVisitor {
    /**
     * Cache keys for the two totals. Both are written in the same call, so either both are present
     * or neither is.
     */
    private static final String DEPLOYED_HTTP_ENABLE_COUNT = "DeployedHttpEnableCount";
    private static final String DEPLOYING_HTTP_ENABLE_COUNT = "DeployingHttpEnableCount";

    @Override
    public List<Class<? extends ConfigEntity>> acceptsEntityTypes() {
        return new ArrayList<>(Arrays.asList(
                DataInterfaceManagementAccess.class));
    }

    @Override
    public void inspectDeployingAndDeployedEntityPair(ConfigEntity deployingEntity,
                                                      ConfigEntity deployedEntity,
                                                      ActionType deployingAction,
                                                      DeltaCliRuntime deltaCliRuntime) {
        verifyHttpServerEnable(deltaCliRuntime, deployingEntity, deployedEntity, deployingAction);
    }

    /* Adds this entity to the cached counts of deploying and deployed data interface management
     * accesses that have HTTPS enabled. postCliGenAction compares the totals:
     * 1. Some deploying access needs HTTPS and no deployed one did: 'http server enable'.
     * 2. No deploying access needs HTTPS but a deployed one did: 'no http server enable'. */
    public void verifyHttpServerEnable(DeltaCliRuntime deltaCliRuntime,
                                                  ConfigEntity deployingEntity,
                                                  ConfigEntity deployedEntity,
                                                  ActionType deployingAction) {
        // Falls back to the deployed entity when there is no deploying one. If both are null, the
        // instanceof check fails and the method returns without touching the counts.
        ConfigEntity deployingOrDeployed = deployingEntity != null?deployingEntity:deployedEntity;
        if (! (deployingOrDeployed instanceof DataInterfaceManagementAccess)) {
            return;
        }

        DataInterfaceManagementAccess deployingAccess = (DataInterfaceManagementAccess)deployingOrDeployed;
        DataInterfaceManagementAccess deployedAccess = (DataInterfaceManagementAccess)deployedEntity;

        // An already deployed object without a separate deployed copy counts as deployed too.
        if (deployedAccess == null && deployingAccess.getObjectState() == ObjectState.DEPLOYED) {
            deployedAccess = deployingAccess;
        }

        // A DEL action contributes nothing to the deploying total even if the access lists HTTPS.
        // Deleting the last HTTPS access therefore drops that total to zero.
        int thisDeployingCount = deployingAction != ActionType.DEL && isHttpRequired(deployingAccess) ? 1 : 0;
        int thisDeployedCount = deployedAccess != null && isHttpRequired(deployedAccess) ? 1 : 0;

        // The first call finds no cached value and starts from this entity's count, and later
        // calls add to it. Example: two of three deploying accesses with HTTPS give a total of 2.
        Integer deployingCount = (Integer)deltaCliRuntime.getCachedData(DEPLOYING_HTTP_ENABLE_COUNT);
        if (deployingCount == null) {
            deployingCount = new Integer(thisDeployingCount);
        } else {
            deployingCount = new Integer(deployingCount.intValue() + thisDeployingCount);
        }
        deltaCliRuntime.putCachedData(DEPLOYING_HTTP_ENABLE_COUNT, deployingCount);

        Integer deployedCount = (Integer)deltaCliRuntime.getCachedData(DEPLOYED_HTTP_ENABLE_COUNT);
        if (deployedCount == null) {
            deployedCount = new Integer(thisDeployedCount);
        } else {
            deployedCount = new Integer(deployedCount.intValue() + thisDeployedCount);
        }
        deltaCliRuntime.putCachedData(DEPLOYED_HTTP_ENABLE_COUNT, deployedCount);
    }

    @Override
    public void postCliGenAction(DeltaCliRuntime deltaCliRuntime) {
        Integer deployingCount = (Integer)deltaCliRuntime.getCachedData(DEPLOYING_HTTP_ENABLE_COUNT);
        // Null means no DataInterfaceManagementAccess was inspected, so nothing is emitted. When
        // it is present, the deployed total is present too.
        if (deployingCount == null) {
            return;
        }

        Integer deployedCount = (Integer)deltaCliRuntime.getCachedData(DEPLOYED_HTTP_ENABLE_COUNT);

        // Outside delta generation the deployed state is ignored. Any deploying HTTPS access then
        // yields the enable command, and the "no" form is never produced.
        if (!deltaCliRuntime.isDeltaCli()) {
            deployedCount = new Integer(0);
        }

        // Example: deploying 1 and deployed 0 give the enable command, and deploying 0 and
        // deployed 2 give the "no" form. If both are non-zero or both are zero, nothing is added.
        if (deployingCount.intValue() > 0 && deployedCount.intValue() == 0) {
            deltaCliRuntime.getCliLines().add(new CliLine(0, "http server enable", CliLine.CommandType.OTHER_COMMAND_TOP));
        } else if (deployingCount.intValue() == 0 && deployedCount.intValue() > 0) {
            deltaCliRuntime.getCliLines().add(new CliLine(0, "no http server enable", CliLine.CommandType.OTHER_COMMAND_TOP));
        }    
    }

    /**
     * A null protocol list counts as no HTTPS.
     */
    private boolean isHttpRequired(DataInterfaceManagementAccess entity) {
        if (entity.getProtocols() != null) {
            for (DataInterfaceAccessProtocol protocol:  entity.getProtocols()) {
                if (DataInterfaceAccessProtocol.HTTPS == protocol) {
                    return true;
                }
            }
        }
        return false;
    }
}
