/*
 * Emits the BGP next-hop trigger delay command or its negation, wrapped in an address-family ipv4
 * unicast block. Both public methods call processCommand with their own prefix. processCommand
 * reads the delay from the BGP general settings entity and appends it, so the negated form also
 * names the current delay.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.smartcli;

import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGeneralSettings;

public class BGPSettingNexthopTriggerDelayCommandGeneratorDelegate implements SmartCliCommandCrudGenDelegate {
    private static final String BGP_NXT_HOP_TRIGGER_DELAY_COMMAND = "bgp nexthop trigger delay ";
    private static final String NEGATE_BGP_NXT_HOP_TRIGGER_DELAY_COMMAND = "no bgp nexthop trigger delay ";
    private static final String BGP_ADDRESS_FAMILY_COMMAND = "address-family ipv4 unicast";
    private static final String EXIT_ADDRESS_FAMILY = "exit";

    @Override
    public String getResolvedLine(SmartCliDeltaGenContext context, Line line, SmartCLIVariableSet variableSet) {
        return processCommand(context, BGP_NXT_HOP_TRIGGER_DELAY_COMMAND);
    }

    @Override
    public String getResolvedNegateLine(SmartCliDeltaGenContext context, Line line,
            SmartCLIVariableSet variableSet) {
        return processCommand(context, NEGATE_BGP_NXT_HOP_TRIGGER_DELAY_COMMAND);
    }

    private String processCommand(SmartCliDeltaGenContext context,
            String cliCommand) {

        BGPGeneralSettings bgpSettingEntity = context.getEntityAsType(BGPGeneralSettings.class);
        Integer delay = bgpSettingEntity.getBgpNextHopTriggerDelay();
        // Example with a delay of 5: the lines "address-family ipv4 unicast", "bgp nexthop trigger
        // delay 5" and "exit", separated by the platform line separator.
        return BGP_ADDRESS_FAMILY_COMMAND + System.lineSeparator()
            + cliCommand + delay + System.lineSeparator() + EXIT_ADDRESS_FAMILY;
    }
}
