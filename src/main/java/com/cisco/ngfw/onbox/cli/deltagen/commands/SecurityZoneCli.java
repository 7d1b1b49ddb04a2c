/*
 * Emits CLI lines only for security zones in passive mode that have at least one interface.
 * Removal writes "no zone <name>". Creation writes "zone <name> passive" followed by an interface
 * block with a "zone-member" line for each resolved member interface. An edit is a full removal
 * followed by a full creation.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;
import java.util.SortedSet;

/**
 * The Class SecurityZoneCli.
 */
public class SecurityZoneCli extends GenericDeployingObjectCli<SecurityZone> {

    /**
     * Holds the runtime from the latest generateDeltaCliLines call and is null before the first
     * call.
     */
    protected DeltaCliRuntime deltaCliRuntime = null;

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        this.deltaCliRuntime = deltaCliRuntime;
        if (deployingAction == ActionType.CREATE) {
            createNewSecurityZone(deltaCliRuntime);
        } else if (deployingAction == ActionType.DEL) {
            removeDeployedSecurityZone(deltaCliRuntime);
        } else if (deployingAction == ActionType.EDIT) {
            editDeployingSecurityZone(deltaCliRuntime);
        } else {
            // This generator rejects an unknown action instead of ignoring it.
            throw new IllegalStateException("Invalid deployingAction: " + deployingAction.toString());
        }
    }

    private void editDeployingSecurityZone(DeltaCliRuntime deltaCliRuntime) {
        // Removal runs first so "no zone" precedes the recreated zone. For example, an edit from
        // passive to another mode yields only "no zone", and the reverse edit yields only the
        // creation lines.
        removeDeployedSecurityZone(deltaCliRuntime);
        createNewSecurityZone(deltaCliRuntime);
    }

    /**
     * CLI for removing already deployed SecurityZone object
     *
     * @param deltaCliRuntime
     */
    private void removeDeployedSecurityZone(DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        // Zones in any other mode, or with an empty interface set, produce no lines here.
        if ((InterfaceModeType.PASSIVE == deployedObject.getMode())
                && (0 != deployedObject.getInterfaces().size())) {
            String secZoneName = deployedObject.getName();
            cliLines.add(new CliLine(0, "no zone " + secZoneName, CliLine.CommandType.DELETE_OBJECT));
        }
    }

    /**
     * CLI for creating a new SecurityZone object
     *
     * @param deltaCliRuntime
     */
    private void createNewSecurityZone(DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        if ((InterfaceModeType.PASSIVE == deployingObject.getMode())
                && (0 != deployingObject.getInterfaces().size())) {
            String secZoneName = deployingObject.getName();
            cliLines.add(new CliLine(0, "zone " + secZoneName + " passive", CliLine.CommandType.NEW_OBJECT));
            SortedSet<InterfaceBase> selectedInterfaces = deployingObject.getInterfaces();
            for (InterfaceBase selectedInterface : selectedInterfaces) {
                // Resolved on the deploying side (true) so the hardware name is the current one;
                // the reassignment only affects this iteration.
                selectedInterface = deltaCliRuntime.resolveReferencedEntity(selectedInterface, true);
                generateInterfaceZoneCli(cliLines, secZoneName, selectedInterface);
            }
        }
    }

    /**
     * CLI for generating interface based zone membership configs
     *
     * @param cliLines
     * @param secZoneName
     * @param selectedInterface
     */
    private void generateInterfaceZoneCli(List<CliLine> cliLines, String secZoneName, InterfaceBase selectedInterface) {
        // The zone-member line sits at indent 1 under its interface line; for example, a zone with
        // two interfaces produces five lines in total.
        cliLines.add(new CliLine(0, "interface " + selectedInterface.getHardwareName(), CliLine.CommandType.NEW_OBJECT));
        cliLines.add(new CliLine(1, "zone-member " + secZoneName, CliLine.CommandType.NEW_OBJECT));
    }

}
