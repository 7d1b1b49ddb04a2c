/*
 * Adds switch port checks to physical interface validation on create and edit. For a physical
 * interface with static MAC addresses, each address must parse as a MAC, and its VLAN must be one
 * the port carries. That is the access VLAN for an access port, or the allowed VLANs plus the
 * native VLAN for any other configuration, which is treated as trunk.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.switchport.AccessSwitchPortConfig;
import com.cisco.ngfw.onbox.models.switchport.SwitchPortConfig;
import com.cisco.ngfw.onbox.models.switchport.SwitchPortStaticMacAddress;
import com.cisco.ngfw.onbox.models.switchport.TrunkSwitchPortConfig;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.ipaddress.MACAddressType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Profile({"westminster-desktop-platform", "test"})
@Component
public class SwitchPortConfigurationValidator {

    @Autowired
    public SwitchPortConfigurationValidator(PhysicalInterfaceValidator physicalInterfaceValidator) {
        physicalInterfaceValidator.register(ActionType.CREATE, this::validateInterface);
        physicalInterfaceValidator.register(ActionType.EDIT, this::validateInterface);
    }

    // Non-physical entities and ports without a switch port config yield an empty list.
    List<MessageData> validateInterface(InterfaceBase entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        if (entity instanceof PhysicalInterface) {
            SwitchPortConfig configuration = ((PhysicalInterface) entity).getSwitchPortConfig();
            validateConfiguration(constraintViolations, configuration);
        }
        return constraintViolations;
    }

    private void validateConfiguration(List<MessageData> constraintViolations, SwitchPortConfig configuration) {
        validateStaticMacAddresses(constraintViolations, configuration);
    }

    private void validateStaticMacAddresses(List<MessageData> constraintViolations, SwitchPortConfig configuration) {
        // A null configuration, or a null or empty static MAC list, skips every check.
        if (null != configuration && null != configuration.getStaticMacAddresses() && !configuration.getStaticMacAddresses().isEmpty()) {
            Set<Integer> configurationAssociatedVlanIds = new HashSet<>();
            // setup the sets for checks
            if (configuration instanceof AccessSwitchPortConfig) {
                configurationAssociatedVlanIds.add(
                        ((AccessSwitchPortConfig) configuration).getAccessModeVlan().getVlanId());
            } else {
                configurationAssociatedVlanIds.addAll(((TrunkSwitchPortConfig) configuration).getTrunkAllowedVlanIds());
                configurationAssociatedVlanIds.add(
                        ((TrunkSwitchPortConfig) configuration).getTrunkModeNativeVlan().getVlanId());
            }

            // Let's perform checks
            // 1. Does the MAC Address is valid
            // 2. Does the chosen VLAN is allowed for the configuration
            for (SwitchPortStaticMacAddress switchPortStaticMacAddress : configuration.getStaticMacAddresses()) {
                // MACAddressType is built only to test parsing. A NumberFormatException records
                // the invalid address, and the loop goes on to the VLAN check, so one entry can
                // yield both messages.
                try {
                    new MACAddressType(switchPortStaticMacAddress.getMacAddress());
                } catch (NumberFormatException nfe) {
                    constraintViolations.add(new MessageData("VAL.invalidStaticMacAddress",
                            "macAddress", switchPortStaticMacAddress, switchPortStaticMacAddress.getMacAddress()));
                }

                // Validate VLAN
                if (!configurationAssociatedVlanIds.contains(switchPortStaticMacAddress.getVlan().getVlanId())) {
                    constraintViolations.add(new MessageData("VAL.vlanNotAssociatedWithPortMode",
                            "vlan", switchPortStaticMacAddress, switchPortStaticMacAddress.getVlan().getVlanId().toString()));
                }
            }
        }
    }
}
