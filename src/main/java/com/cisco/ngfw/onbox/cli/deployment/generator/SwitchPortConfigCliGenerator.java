/*
 * Computes the switch-port CLI sub-commands for one physical interface, taking it from its
 * deployed configuration to the one being deployed. Each helper compares one feature of the two
 * SwitchPortConfig values. It appends enabling lines to the ordinary list and negations to the
 * negative list, and a null on either side means the feature is absent there. The caller owns both
 * lists and this class only appends to them, except that static MAC removals are inserted at the
 * front of the negative list. Helpers run in a fixed order (modes, static MACs, port security,
 * sticky MAC, protected mode, learn limit, storm control), so lines in each list follow that
 * order.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.cli.deployment.generator.interfaces.InterfaceFeatureCliGenerator;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.switchport.AccessSwitchPortConfig;
import com.cisco.ngfw.onbox.models.switchport.SwitchPortConfig;
import com.cisco.ngfw.onbox.models.switchport.SwitchPortSecurity;
import com.cisco.ngfw.onbox.models.switchport.SwitchPortStaticMacAddress;
import com.cisco.ngfw.onbox.models.switchport.TrunkSwitchPortConfig;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Profile({"westminster-desktop-platform", "test"})
@Component
public class SwitchPortConfigCliGenerator implements InterfaceFeatureCliGenerator {

    // Appended after the VLAN negations, so the VLAN settings are cleared before the mode itself
    // is negated.
    private static final String NEGATE_MODE_CLI = "no switchport mode";

    @Override
    public void generateDeltaCli(
            InterfaceBase deployedObject,
            InterfaceBase deployingObject,
            List<String> ordinaryCliSubCommands,
            List<String> negativeCliSubCommands) {
        // Runs when either side is a physical interface, which includes creation (deployed null)
        // and removal (deploying null); a null side is passed on as a null configuration.
        if (deployedObject instanceof PhysicalInterface || deployingObject instanceof PhysicalInterface) {
            SwitchPortConfig deployedConfiguration =
                    null == deployedObject ? null : ((PhysicalInterface) deployedObject).getSwitchPortConfig();
            SwitchPortConfig deployingConfiguration =
                    null == deployingObject ? null : ((PhysicalInterface) deployingObject).getSwitchPortConfig();
            generateSwitchPortCli(deployedConfiguration, deployingConfiguration, ordinaryCliSubCommands,
                    negativeCliSubCommands);
        }
    }

    private void generateSwitchPortCli(
            SwitchPortConfig deployedConfiguration,
            SwitchPortConfig deployingConfiguration,
            List<String> switchPortCliCommands,
            List<String> switchPortNoCliCommands) {
        if (deployedConfiguration == null && deployingConfiguration == null) {
            // Both configurations are null - no diff is expected, just return
            return;
        }
        // When only one side is null, every helper still runs and treats all features of the null
        // side as absent.
        generateSwitchPortAccessModeCli(deployedConfiguration, deployingConfiguration, switchPortCliCommands,
                switchPortNoCliCommands);
        generateSwitchPortTrunkModeCli(deployedConfiguration, deployingConfiguration, switchPortCliCommands,
                switchPortNoCliCommands);

        generateStaticMacAddresses(deployedConfiguration, deployingConfiguration, switchPortCliCommands,
                switchPortNoCliCommands);
        generatePortSecurity(deployedConfiguration, deployingConfiguration, switchPortCliCommands,
                switchPortNoCliCommands);
        generateStickyMacAddress(deployedConfiguration, deployingConfiguration, switchPortCliCommands,
                switchPortNoCliCommands);

        generateProtectedMode(deployedConfiguration, deployingConfiguration, switchPortCliCommands,
                switchPortNoCliCommands);

        generateMacAddressLearnLimit(deployedConfiguration, deployingConfiguration, switchPortCliCommands,
                switchPortNoCliCommands);

        generateStormControlBroadcastThreshold(deployedConfiguration, deployingConfiguration, switchPortCliCommands,
                switchPortNoCliCommands);
        generateStormControlMulticastThreshold(deployedConfiguration, deployingConfiguration, switchPortCliCommands,
                switchPortNoCliCommands);
        generateStormControlUnicastThreshold(deployedConfiguration, deployingConfiguration, switchPortCliCommands,
                switchPortNoCliCommands);
    }

    private void generateSwitchPortAccessModeCli(
            SwitchPortConfig deployedConfiguration,
            SwitchPortConfig deployingConfiguration,
            List<String> switchPortCliCommands,
            List<String> switchPortNoCliCommands) {
        // Only the deployed side's type decides whether access settings are negated; vlanEquals
        // receives the deploying configuration, which may be null or a trunk configuration.
        if (deployedConfiguration instanceof AccessSwitchPortConfig) {
            AccessSwitchPortConfig deployedAccessSwitchPortConfig = (AccessSwitchPortConfig)deployedConfiguration;

            if (!deployedAccessSwitchPortConfig.vlanEquals(deployingConfiguration)) {
                switchPortNoCliCommands.add("no switchport access vlan");
                switchPortNoCliCommands.add(NEGATE_MODE_CLI);
            }
        }
        if (deployingConfiguration instanceof AccessSwitchPortConfig) {//enable access mode and configure access vlan
            AccessSwitchPortConfig deployingAccessSwitchPortConfig = (AccessSwitchPortConfig)deployingConfiguration;

            // Mirror check from the deploying side. Take deployed access VLAN 10 and deploying
            // access VLAN 20, with vlanEquals reporting a difference. That yields the negations
            // "no switchport access vlan" and "no switchport mode", then "switchport access vlan
            // 20" and "switchport mode access".
            if (!deployingAccessSwitchPortConfig.vlanEquals(deployedConfiguration)) {
                switchPortCliCommands.add(String.format(
                        "switchport access vlan %d", deployingAccessSwitchPortConfig.getAccessModeVlan().getVlanId()));
                switchPortCliCommands.add("switchport mode access");
            }
        }
    }

    private void generateSwitchPortTrunkModeCli(
            SwitchPortConfig deployedConfiguration,
            SwitchPortConfig deployingConfiguration,
            List<String> switchPortCliCommands,
            List<String> switchPortNoCliCommands) {
        if (deployedConfiguration instanceof TrunkSwitchPortConfig) {
            TrunkSwitchPortConfig deployedTrunkSwitchPortConfig = (TrunkSwitchPortConfig)deployedConfiguration;
            if (!deployedTrunkSwitchPortConfig.vlanEquals(deployingConfiguration)) {
                // Allowed VLAN ids are joined with commas, so ids 10, 20 and 30 give "no
                // switchport trunk allowed vlan 10,20,30", naming the old list explicitly.
                switchPortNoCliCommands.add(String.format("no switchport trunk allowed vlan %s",
                        org.apache.commons.lang3.StringUtils.join(deployedTrunkSwitchPortConfig.getTrunkAllowedVlanIds(), ",")));
                switchPortNoCliCommands.add("no switchport trunk native vlan");
                switchPortNoCliCommands.add(NEGATE_MODE_CLI);
            }
        }
        if (deployingConfiguration instanceof TrunkSwitchPortConfig) {
            TrunkSwitchPortConfig deployingTrunkSwitchPortConfig = (TrunkSwitchPortConfig)deployingConfiguration;
            // When the trunk VLANs differ, the ordinary list receives allowed VLANs, then native
            // VLAN, then the mode line, in that order.
            if (!deployingTrunkSwitchPortConfig.vlanEquals(deployedConfiguration)) {
                switchPortCliCommands.add(String.format("switchport trunk allowed vlan %s",
                        org.apache.commons.lang3.StringUtils.join(deployingTrunkSwitchPortConfig.getTrunkAllowedVlanIds(), ",")));
                switchPortCliCommands.add(String.format("switchport trunk native vlan %d",
                        deployingTrunkSwitchPortConfig.getTrunkModeNativeVlan().getVlanId()));
                switchPortCliCommands.add("switchport mode trunk");
            }
        }
    }

    private void generateStaticMacAddresses(
            SwitchPortConfig deployedConfiguration,
            SwitchPortConfig deployingConfiguration,
            List<String> switchPortCliCommands,
            List<String> switchPortNoCliCommands) {
        // A missing configuration on either side becomes an empty list, so creation adds every
        // static MAC and removal negates every one.
        List<SwitchPortStaticMacAddress> deployedStaticMacAddresses =
                Optional.ofNullable(deployedConfiguration)
                        .map(SwitchPortConfig::getStaticMacAddresses)
                        .orElse(Collections.emptyList());
        List<SwitchPortStaticMacAddress> deployingStaticMacAddresses =
                Optional.ofNullable(deployingConfiguration)
                        .map(SwitchPortConfig::getStaticMacAddresses)
                        .orElse(Collections.emptyList());
        for (SwitchPortStaticMacAddress switchPortStaticMacAddress : deployedStaticMacAddresses) {
            // Membership uses the equals of SwitchPortStaticMacAddress, so an entry whose MAC or
            // VLAN changed counts as one removal plus one addition.
            if (!deployingStaticMacAddresses.contains(switchPortStaticMacAddress)) {
                // Inserting at index 0 puts these negations ahead of everything already in the
                // negative list, and later ones ahead of earlier ones. Removing A then B therefore
                // gives the line for B before the line for A.
                switchPortNoCliCommands.add(0, String.format(
                        "no switchport port-security mac-address %s vlan %d",
                        switchPortStaticMacAddress.getMacAddress(),
                        switchPortStaticMacAddress.getVlan().getVlanId()
                ));
            }
        }
        for (SwitchPortStaticMacAddress switchPortStaticMacAddress : deployingStaticMacAddresses) {
            if (!deployedStaticMacAddresses.contains(switchPortStaticMacAddress)) {
                switchPortCliCommands.add(String.format(
                        "switchport port-security mac-address %s vlan %d",
                        switchPortStaticMacAddress.getMacAddress(),
                        switchPortStaticMacAddress.getVlan().getVlanId()
                ));
            }
        }
    }

    // Walks from the configuration to its SwitchPortSecurity to the property, returning
    // defaultValue when any step is null, because Optional.map turns a null result into an empty
    // Optional.
    private <T> T getSwitchPortSecurityProperty(
            SwitchPortConfig portConfig,
            Function<SwitchPortSecurity, T> propertySupplier,
            T defaultValue) {
        return Optional.ofNullable(portConfig)
                       .map(SwitchPortConfig::getSwitchPortSecurity)
                       .map(propertySupplier)
                       .orElse(defaultValue);
    }

    private void generatePortSecurity(
            SwitchPortConfig deployedConfiguration,
            SwitchPortConfig deployingConfiguration,
            List<String> switchPortCliCommands,
            List<String> switchPortNoCliCommands) {
        // With the false default, a missing configuration, a missing security block or a null flag
        // all count as disabled, so unboxing in the test below cannot throw.
        Boolean deployedPortSecurity =
                getSwitchPortSecurityProperty(deployedConfiguration, SwitchPortSecurity::getEnabled, false);
        Boolean deployingPortSecurity =
                getSwitchPortSecurityProperty(deployingConfiguration, SwitchPortSecurity::getEnabled, false);
        // Only a change between true and false emits a line; equal values emit nothing.
        if (deployedPortSecurity && !deployingPortSecurity) {
            switchPortNoCliCommands.add("no switchport port-security");
        } else if (deployingPortSecurity && !deployedPortSecurity) {
            switchPortCliCommands.add("switchport port-security");
        }
    }

    private void generateStickyMacAddress(
            SwitchPortConfig deployedConfiguration,
            SwitchPortConfig deployingConfiguration,
            List<String> switchPortCliCommands,
            List<String> switchPortNoCliCommands) {
        Boolean deployedStickyMacAddress =
                getSwitchPortSecurityProperty(deployedConfiguration, SwitchPortSecurity::getStickyMacAddress, false);
        Boolean deployingStickyMacAddress =
                getSwitchPortSecurityProperty(deployingConfiguration, SwitchPortSecurity::getStickyMacAddress, false);
        // Same transition rule as port security: sticky on then off appends the negation, off then
        // on appends the enabling line.
        if (deployedStickyMacAddress && !deployingStickyMacAddress) {
            switchPortNoCliCommands.add("no switchport port-security mac-address sticky");
        } else if (deployingStickyMacAddress && !deployedStickyMacAddress) {
            switchPortCliCommands.add("switchport port-security mac-address sticky");
        }
    }

    private void generateProtectedMode(
            SwitchPortConfig deployedConfiguration,
            SwitchPortConfig deployingConfiguration,
            List<String> switchPortCliCommands,
            List<String> switchPortNoCliCommands) {
        // A null protected flag counts as false, just like a missing configuration.
        Boolean deployedProtectedMode = Optional.ofNullable(deployedConfiguration)
                                                .map(SwitchPortConfig::getProtectedEnabled)
                                                .orElse(false);
        Boolean deployingProtectedMode = Optional.ofNullable(deployingConfiguration)
                                                 .map(SwitchPortConfig::getProtectedEnabled)
                                                 .orElse(false);
        if (deployedProtectedMode && !deployingProtectedMode) {
            switchPortNoCliCommands.add("no switchport protected");
        } else if (deployingProtectedMode && !deployedProtectedMode) {
            switchPortCliCommands.add("switchport protected");
        }
    }

    private void generateMacAddressLearnLimit(
            SwitchPortConfig deployedConfiguration,
            SwitchPortConfig deployingConfiguration,
            List<String> switchPortCliCommands,
            List<String> switchPortNoCliCommands) {
        // The null default keeps "unset" distinct from every number, so a limit removed entirely
        // yields only the negation.
        Integer deployedMacAddressLearnLimit =
                getSwitchPortSecurityProperty(deployedConfiguration, SwitchPortSecurity::getMacAddressLearnLimit, null);
        Integer deployingMacAddressLearnLimit =
                getSwitchPortSecurityProperty(deployingConfiguration, SwitchPortSecurity::getMacAddressLearnLimit, null);
        // Deployed 5 and deploying 8 give "no switchport port-security maximum" plus "switchport
        // port-security maximum 8". Deployed 5 and deploying null give only the negation, and null
        // then 8 gives only the new line.
        if (deployedMacAddressLearnLimit != null
                && !Objects.equals(deployedMacAddressLearnLimit, deployingMacAddressLearnLimit)) {
            switchPortNoCliCommands.add("no switchport port-security maximum");
        }
        if (deployingMacAddressLearnLimit != null
                && !Objects.equals(deployingMacAddressLearnLimit, deployedMacAddressLearnLimit)) {
            switchPortCliCommands.add(String.format(
                    "switchport port-security maximum %d", deployingMacAddressLearnLimit));
        }
    }

    private void generateStormControlBroadcastThreshold(
            SwitchPortConfig deployedConfiguration,
            SwitchPortConfig deployingConfiguration,
            List<String> switchPortCliCommands,
            List<String> switchPortNoCliCommands) {
        Integer deployedStormControlBroadcastThreshold =
                Optional.ofNullable(deployedConfiguration)
                        .map(SwitchPortConfig::getStormControlBroadcastThreshold)
                        .orElse(null);
        Integer deployingStormControlBroadcastThreshold =
                Optional.ofNullable(deployingConfiguration)
                        .map(SwitchPortConfig::getStormControlBroadcastThreshold)
                        .orElse(null);
        // Same two-sided rule as the learn limit. A changed broadcast level both negates the old
        // level and sets the new one, so 40 to 60 yields "no storm-control broadcast level" and
        // "storm-control broadcast level 60".
        if (deployedStormControlBroadcastThreshold != null &&
                !Objects.equals(deployedStormControlBroadcastThreshold, deployingStormControlBroadcastThreshold)) {
            switchPortNoCliCommands.add("no storm-control broadcast level");
        }
        if (deployingStormControlBroadcastThreshold != null &&
                !Objects.equals(deployingStormControlBroadcastThreshold, deployedStormControlBroadcastThreshold)) {
            switchPortCliCommands.add(String.format("storm-control broadcast level %d",
                    deployingStormControlBroadcastThreshold));
        }
    }

    private void generateStormControlMulticastThreshold(
            SwitchPortConfig deployedConfiguration,
            SwitchPortConfig deployingConfiguration,
            List<String> switchPortCliCommands,
            List<String> switchPortNoCliCommands) {
        Integer deployedStormControlMulticastThreshold =
                Optional.ofNullable(deployedConfiguration)
                        .map(SwitchPortConfig::getStormControlMulticastThreshold)
                        .orElse(null);
        Integer deployingStormControlMulticastThreshold =
                Optional.ofNullable(deployingConfiguration)
                        .map(SwitchPortConfig::getStormControlMulticastThreshold)
                        .orElse(null);
        // Multicast follows the broadcast rule exactly: an unchanged level emits nothing, and a
        // level present on only one side emits only its own line.
        if (deployedStormControlMulticastThreshold != null &&
                !Objects.equals(deployedStormControlMulticastThreshold, deployingStormControlMulticastThreshold)) {
            switchPortNoCliCommands.add("no storm-control multicast level");
        }
        if (deployingStormControlMulticastThreshold != null &&
                !Objects.equals(deployingStormControlMulticastThreshold, deployedStormControlMulticastThreshold)) {
            switchPortCliCommands.add(String.format("storm-control multicast level %d",
                    deployingStormControlMulticastThreshold));
        }
    }

    private void generateStormControlUnicastThreshold(
            SwitchPortConfig deployedConfiguration,
            SwitchPortConfig deployingConfiguration,
            List<String> switchPortCliCommands,
            List<String> switchPortNoCliCommands) {
        Integer deployedStormControlUnicastThreshold =
                Optional.ofNullable(deployedConfiguration)
                        .map(SwitchPortConfig::getStormControlUnicastThreshold)
                        .orElse(null);
        Integer deployingStormControlUnicastThreshold =
                Optional.ofNullable(deployingConfiguration)
                        .map(SwitchPortConfig::getStormControlUnicastThreshold)
                        .orElse(null);
        // Unicast follows the same rule; an equal non-null level on both sides produces no line in
        // either list.
        if (deployedStormControlUnicastThreshold != null &&
                !Objects.equals(deployedStormControlUnicastThreshold, deployingStormControlUnicastThreshold)) {
            switchPortNoCliCommands.add("no storm-control unicast level");
        }
        if (deployingStormControlUnicastThreshold != null &&
                !Objects.equals(deployingStormControlUnicastThreshold, deployedStormControlUnicastThreshold)) {
            switchPortCliCommands.add(String.format("storm-control unicast level %d",
                    deployingStormControlUnicastThreshold));
        }
    }

    // Both index methods return the constant 0 and read no state.
    public int featureCliIndex() {
        return 0;
    }

    public int featureNoCliIndex() {
        return 0;
    }
}
