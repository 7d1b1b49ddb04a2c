/*
 * Emits the BGP aggregate-timer command or its negation inside an address-family ipv4 unicast
 * block. Both public methods share processCommand, which reads the timer from the BGP general
 * settings entity and appends it after the chosen prefix. As a result, the negated form also
 * carries the current timer value.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.smartcli;

import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGeneralSettings;

public class BGPSettingAggregateTimerCommandGeneratorDelegate implements SmartCliCommandCrudGenDelegate {
    private static final String BGP_AGGREATE_TIMER_COMMAND = "bgp aggregate-timer ";
    private static final String NEGATE_BGP_AGGREATE_TIMER_COMMAND = "no bgp aggregate-timer ";
    private static final String BGP_ADDRESS_FAMILY_COMMAND = "address-family ipv4 unicast";
    private static final String EXIT_ADDRESS_FAMILY = "exit";

    @Override
    public String getResolvedLine(SmartCliDeltaGenContext context, Line line, SmartCLIVariableSet variableSet) {
        return processCommand(context, BGP_AGGREATE_TIMER_COMMAND);
    }

    @Override
    public String getResolvedNegateLine(SmartCliDeltaGenContext context, Line line,
            SmartCLIVariableSet variableSet) {
        return processCommand(context, NEGATE_BGP_AGGREATE_TIMER_COMMAND);
    }

    private String processCommand(SmartCliDeltaGenContext context,
            String cliCommand) {

        BGPGeneralSettings bgpSettingEntity = context.getEntityAsType(BGPGeneralSettings.class);
        Integer aggregateTime = bgpSettingEntity.getAggregateTimer();
        // Example with a timer of 30: the lines "address-family ipv4 unicast", "bgp
        // aggregate-timer 30" and "exit", joined by the platform line separator.
        StringBuilder addressFamilyCommand = new StringBuilder(BGP_ADDRESS_FAMILY_COMMAND).append(System.lineSeparator())
                .append(cliCommand).append(aggregateTime).append(System.lineSeparator()).append(EXIT_ADDRESS_FAMILY);
        return addressFamilyCommand.toString();
    }
}
