/*
 * Produces the log-neighbor-changes command or its negation, followed on most hardware profiles by
 * a line enabling automatic router-id assignment per VRF. The context and line arguments are
 * ignored. The output depends only on the chosen prefix and the "application.hwprofile" system
 * property.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.smartcli;

import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;

public class BGPSettingAutoAssignCommandGeneratorDelegate implements SmartCliCommandCrudGenDelegate {
    private static final String NEGATE_BGP_NEIGHBOUR_COMMAND = "no bgp log-neighbor-changes";
    private static final String BGP_NEIGHBOUR_COMMAND = "bgp log-neighbor-changes";
    private static final String VRF_AUTO_ASSIGN_COMMAND = "bgp router-id vrf auto-assign";

    @Override
    public String getResolvedLine(SmartCliDeltaGenContext context, Line line, SmartCLIVariableSet variableSet) {
        return generateAutoAssignCommandWithNeighBor(new StringBuilder(BGP_NEIGHBOUR_COMMAND));
    }

    @Override
    public String getResolvedNegateLine(SmartCliDeltaGenContext context, Line line,
            SmartCLIVariableSet variableSet) {
        return generateAutoAssignCommandWithNeighBor(new StringBuilder(NEGATE_BGP_NEIGHBOUR_COMMAND));
    }

    private String generateAutoAssignCommandWithNeighBor(StringBuilder cliCommand) {
        // The property is read as a String and matched by substring; when it contains the
        // desktop-platform marker, the auto-assign line is left out.
        boolean isWMDesktop = ((String)System.getProperties().get("application.hwprofile")).contains("westminster-desktop-platform");
        if (isWMDesktop) {
            return cliCommand.toString();
        } else {
            // Otherwise the auto-assign line is appended un-negated in both cases, so a negate
            // call gives "no bgp log-neighbor-changes" followed on the next line by "bgp router-id
            // vrf auto-assign".
            return cliCommand.append(System.lineSeparator()).append(VRF_AUTO_ASSIGN_COMMAND).toString();
        }
    }
}
