/*
 * Emits the BGP next-hop trigger enable setting inside an address-family ipv4 unicast block. The
 * positive and negate entry points give identical output. processCommand picks the enable form or
 * the "no" form from the settings entity's flag, not from which method was called.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.smartcli;

import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGeneralSettings;

public class BGPSettingNexthopTriggerEnableCommandGeneratorDelegate implements SmartCliCommandCrudGenDelegate {
    private static final String NEGATE_BGP_NEXTHOP_TRIGGER_ENABLE_COMMAND = "no bgp nexthop trigger enable";
    private static final String BGP_NEXTHOP_TRIGGER_ENABLE_COMMAND = "bgp nexthop trigger enable";
    private static final String BGP_ADDRESS_FAMILY_COMMAND = "address-family ipv4 unicast";
    private static final String EXIT_ADDRESS_FAMILY = "exit";

    @Override
    public String getResolvedLine(SmartCliDeltaGenContext context, Line line, SmartCLIVariableSet variableSet) {
        return processCommand(context);
    }

    @Override
    public String getResolvedNegateLine(SmartCliDeltaGenContext context, Line line,
            SmartCLIVariableSet variableSet) {
        return processCommand(context);
    }

    private String processCommand(SmartCliDeltaGenContext context) {

        BGPGeneralSettings bgpSettingEntity = context.getEntityAsType(BGPGeneralSettings.class);
        // Unboxing into a primitive boolean requires the flag to be set on the settings entity.
        boolean isNextHopTriggerEnable = bgpSettingEntity.getBgpNextHopTriggerEnable();
        // Example with the flag false: the lines "address-family ipv4 unicast", "no bgp nexthop
        // trigger enable" and "exit".
        return BGP_ADDRESS_FAMILY_COMMAND + System.lineSeparator()
            + (isNextHopTriggerEnable ? BGP_NEXTHOP_TRIGGER_ENABLE_COMMAND : NEGATE_BGP_NEXTHOP_TRIGGER_ENABLE_COMMAND)
            + System.lineSeparator() + EXIT_ADDRESS_FAMILY;
    }
}
