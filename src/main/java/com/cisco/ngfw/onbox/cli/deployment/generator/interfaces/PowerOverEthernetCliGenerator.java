/*
 * Compares committed and deployed Power over Ethernet settings and returns at most one "power
 * inline" command. Nothing is produced unless both settings are present and the state or the
 * consumption wattage differs.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.interfaces;

import com.cisco.ngfw.onbox.models.poe.PowerOverEthernet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

public class PowerOverEthernetCliGenerator {
    static List<String> generatePowerOverEthernetCliCommands(PowerOverEthernet committedConfiguration,
                                                             PowerOverEthernet deployedConfiguration) {
        // If either side is null the result is an empty immutable list, so callers must not add to
        // it.
        if (null != deployedConfiguration && null != committedConfiguration) {
            return generatePowerInlineState(committedConfiguration, deployedConfiguration);
        }
        return Collections.emptyList();
    }

    private static List<String> generatePowerInlineState(PowerOverEthernet committedConfiguration,
                                                         PowerOverEthernet deployedConfiguration) {
        List<String> powerOverEthernetCliCommands = new ArrayList<>();
        // ObjectUtils.equals treats two null wattages as equal and a null against a value as
        // different.
        if (deployedConfiguration.getState() != committedConfiguration.getState() ||
                !ObjectUtils.equals(deployedConfiguration.getConsumptionWattage(), committedConfiguration.getConsumptionWattage())) {
            // State on with a wattage of 15 gives "power inline consumption wattage 15"; state on
            // without a wattage gives "power inline auto"; state off gives "power inline never"
            // whatever the wattage.
            if (committedConfiguration.getState() && null != committedConfiguration.getConsumptionWattage()) {
                String consumptionWattage = String.valueOf(committedConfiguration.getConsumptionWattage());
                powerOverEthernetCliCommands.add("power inline consumption wattage " + consumptionWattage);
            } else if (committedConfiguration.getState() && null == committedConfiguration.getConsumptionWattage()) {
                powerOverEthernetCliCommands.add("power inline auto");
            } else if (!committedConfiguration.getState()) {
                powerOverEthernetCliCommands.add("power inline never");
            }
        }
        return powerOverEthernetCliCommands;
    }
}
