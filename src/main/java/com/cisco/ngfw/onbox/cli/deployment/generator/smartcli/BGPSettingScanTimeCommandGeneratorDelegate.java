/*
 * Builds the BGP scan-time command for both the set and the negate paths. Each path reads the scan
 * time from the general-settings entity and wraps the command in an ipv4 unicast address-family
 * block closed by exit.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.smartcli;

import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGeneralSettings;

public class BGPSettingScanTimeCommandGeneratorDelegate implements SmartCliCommandCrudGenDelegate {

    private static final String BGP_SCAN_TIME_COMMAND = "bgp scan-time ";
    private static final String NEGATE_BGP_SCAN_TIME_COMMAND = "no bgp scan-time ";
    private static final String BGP_ADDRESS_FAMILY_COMMAND = "address-family ipv4 unicast";
    private static final String EXIT_ADDRESS_FAMILY = "exit";

    @Override
    public String getResolvedLine(SmartCliDeltaGenContext context, Line line, SmartCLIVariableSet variableSet) {
        return processCommand(context, BGP_SCAN_TIME_COMMAND);
    }

    @Override
    public String getResolvedNegateLine(SmartCliDeltaGenContext context,
            Line line, SmartCLIVariableSet variableSet) {
        return processCommand(context, NEGATE_BGP_SCAN_TIME_COMMAND);
    }

    private String processCommand(SmartCliDeltaGenContext context, String cliCommand) {

        BGPGeneralSettings bgpSetting = context.getEntityAsType(BGPGeneralSettings.class);
        // A null scan time is appended as the text "null" and is not rejected.
        Integer scanTime = bgpSetting.getScanTime();
        // Example with a scan time of 60: "address-family ipv4 unicast", then "bgp scan-time 60",
        // then "exit", joined by the platform line separator.
        return BGP_ADDRESS_FAMILY_COMMAND + System.lineSeparator()
             + cliCommand + scanTime + System.lineSeparator() + EXIT_ADDRESS_FAMILY;
    }
}
