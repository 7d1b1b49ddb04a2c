/*
 * Fills three caller-supplied lists with a subinterface's vlan and nameif changes: noCliLines for
 * removals, renameTransientLines for a temporary name, and renameCliLines for the final name and
 * vlan. A vlan assignment is pending when the vlan is new or changed and is not NO_VLAN_ID. "no
 * vlan" is pending only when an existing subinterface's vlan becomes NO_VLAN_ID. Each pending
 * command is written next to the first nameif change it can join, or on its own at the end.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.SubInterface;

import java.util.List;

/**
 * This class creates delta CLI lines for deploying subinterfaces.
 */
public class SubInterfaceCli extends InterfaceBaseCli<SubInterface> { // NOSONAR

    /**
     * Generate 'no form' configs required if any vlan or interface name changes.
     * Generate rename and vlan config required if any vlan or interface name
     * changes.
     */
    @Override
    protected void generateNameifVlanDeltaLines(List<CliLine> noCliLines, List<CliLine> renameTransientLines,
            List<CliLine> renameCliLines) {

        // Each pending command is reset to null once written, so the trailing checks add it at
        // most once.
        String assignVlanCommand = null;
        String noVlanCommand = null;

        // For example, deployed vlan 10 and deploying vlan 20 give "vlan 20", while deploying
        // NO_VLAN_ID instead sets up "no vlan".
        if (((deployedObject == null) || !equalObjects(deployingObject.getVlan(), deployedObject.getVlan()))
                && deployingObject.getVlan() != SubInterface.NO_VLAN_ID) {
            assignVlanCommand = "vlan " + deployingObject.getVlan();
        }

        if ((deployedObject != null) && !equalObjects(deployedObject.getVlan(), deployingObject.getVlan())
                && deployingObject.getVlan() == SubInterface.NO_VLAN_ID) {
            noVlanCommand = "no vlan";
        }

        // A new subinterface has no deployed name, so any non-empty deploying name counts as a
        // change.
        String deployedName = (deployedObject == null) ? null : deployedObject.getName();
        if (!CliHelper.isNullOrEmpty(deployingObject.getName())) {
            if (!equalStrings(deployedName, deployingObject.getName(), false)) {
                // The name is set directly when the runtime reports no name reuse for either UUID,
                // or when there is no deployed name that could collide. Otherwise the change goes
                // through a transient name.
                if ((!deltaCliRuntime.isDeployingUuidReuseDeployedName(deployingObject.getUuid())
                        && !deltaCliRuntime.isDeployedUuidNameReused(deployingObject.getUuid())
                        && ((deployedObject == null)
                                || !deltaCliRuntime.isDeployedUuidNameReused(deployedObject.getUuid())))
                        || (deployedObject == null) || CliHelper.isNullOrEmpty(deployedObject.getName())) {
                    // The vlan line is placed ahead of nameif in the same list.
                    if (assignVlanCommand != null) {
                        renameCliLines.add(new CliLine(1, assignVlanCommand));
                        assignVlanCommand = null;
                    }

                    renameCliLines.add(new CliLine(1, "nameif " + deployingObject.getName()));
                } else {
                    // Name is reused: go through a transient name first
                    String transientName = getTransientName(deployingObject);

                    if (assignVlanCommand != null) {
                        renameTransientLines.add(new CliLine(1, assignVlanCommand));
                        assignVlanCommand = null;
                    }

                    // The transient nameif and the final nameif go to different lists, so the
                    // rename happens in two separate steps.
                    renameTransientLines.add(new CliLine(1, "nameif " + transientName));

                    renameCliLines.add(new CliLine(1, "nameif " + deployingObject.getName()));
                }
            }
        } else if ((deployedObject != null) && !equalStrings(deployedName, deployingObject.getName(), false)) {
            // A cleared name puts "no nameif" and then any pending "no vlan" into the removal
            // list.
            noCliLines.add(new CliLine(1, "no nameif "));

            if (noVlanCommand != null) {
                noCliLines.add(new CliLine(1, noVlanCommand));
                noVlanCommand = null;
            }
        }

        // A vlan change without a matching name change is still written here, at indent 1 in the
        // rename list.
        if (assignVlanCommand != null) {
            renameCliLines.add(new CliLine(1, assignVlanCommand));
            assignVlanCommand = null;
        }

        if (noVlanCommand != null) {
            noCliLines.add(new CliLine(1, noVlanCommand));
            noVlanCommand = null;
        }
    }
}
