/*
 * Turns the difference between a deployed and a committed interface's IPv6 settings into interface
 * sub-commands added to the shared InterfaceCommands. A missing IPv6 block on either side is
 * replaced by a default InterfaceIPv6, so every comparison runs against an object and never
 * against null. Boolean settings go through one helper that emits the positive form when a flag
 * turns on and the "no" form when it turns off. Addresses, link-local addresses and prefixes are
 * handed to separate generators. DAD attempts are skipped for bridge group members and for passive
 * or switchport physical interfaces.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.interfaces;

import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.HAIPv6Address;
import com.cisco.ngfw.onbox.models.InterfaceIPv6;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the IPv6 interface sub commands.
 */
public final class InterfaceIPv6CliGenerator {

    private static Logger logger = LoggerFactory.getLogger(InterfaceIPv6CliGenerator.class);

    /**
     * Generate CLI delta for InterfaceIPv6 between the deployed and the committed interface
     *
     * @param committedInterface  interface that is committed
     * @param deployedInterface   interface that is deployed
     * @param isBridgeGroupMember interface is member of bridge group.
     */
    static void generateCliCommands(InterfaceCommands interfaceCommands,
                                    AddressableNetworkInterface committedInterface,
                                    AddressableNetworkInterface deployedInterface,
                                    boolean isBridgeGroupMember,
                                    boolean wasBridgeGroupMember) {

        // Using an empty InterfaceIPv6 for a null interface or null IPv6 block means a new
        // interface produces only additions and a removed block produces only removals.
        InterfaceIPv6 oldV6 = deployedInterface != null && deployedInterface.getIpv6() != null
                ? deployedInterface.getIpv6() : new InterfaceIPv6();
        InterfaceIPv6 newV6 = committedInterface != null && committedInterface.getIpv6() != null
                ? committedInterface.getIpv6() : new InterfaceIPv6();

        List<HAIPv6Address> deployedAddress = oldV6.getIpAddresses();
        List<HAIPv6Address> deployingAddress = newV6.getIpAddresses();


        // Check if address needs enablement.
        generateCommands(interfaceCommands, oldV6.isEnabled(), newV6.isEnabled(),
                "ipv6 enable");

        IPv6AddressCliGenerator.generateIpAddressDelta(interfaceCommands, deployedAddress,
                deployingAddress);


        // Generate link local CLI commands
        IPv6AddressCliGenerator.generateLinkLocalDelta(interfaceCommands,
                oldV6.getLinkLocalAddress(), newV6.getLinkLocalAddress());

        // check delta for autoconfig.
        generateDhcpCommands(interfaceCommands,
                oldV6.isAutoConfig(), newV6.isAutoConfig());

        // generate deltas for prefixes
        IPv6PrefixCliGenerator.generateDelta(interfaceCommands, oldV6.getPrefixes(),
                newV6.getPrefixes());

        // generate delta for DAD attempts
        generateDadAttemptsDelta(interfaceCommands, oldV6,
                newV6, committedInterface, isBridgeGroupMember, wasBridgeGroupMember);

        // generate delta for dhcp configurations
        generateCommands(interfaceCommands, oldV6.isDhcpForManagedConfig(),
                newV6.isDhcpForManagedConfig(), "ipv6 nd managed-config-flag");

        generateCommands(interfaceCommands, oldV6.isDhcpForOtherConfig(),
                newV6.isDhcpForOtherConfig(), "ipv6 nd other-config-flag");


        // "ipv6 nd suppress-ra" means the opposite of enableRA, so the inverted flags are passed:
        // turning enableRA on emits the "no" form, and turning it off emits suppress-ra.
        generateCommands(interfaceCommands, !oldV6.isEnableRA(),
                !newV6.isEnableRA(), "ipv6 nd suppress-ra");


    }

    /**
     * Emits only on a transition; an unchanged flag emits nothing. For example, old false and new
     * true adds "ipv6 enable", and old true and new false adds "no ipv6 enable" as a negative
     * command.
     */
    private static void generateCommands(InterfaceCommands interfaceCommands, final boolean oldValue,
                                         final boolean newValue, final String cli) {
        if (!oldValue && newValue) {
            interfaceCommands.addGeneralSubCommand(cli);
        } else if (oldValue && !newValue) {
            interfaceCommands.addNegativeGeneralSubCommand("no " + cli);
        }
    }

    /**
     * Works like generateCommands but puts the autoconfig commands into the DHCP command lists
     * instead of the general ones.
     */
    private static void generateDhcpCommands(InterfaceCommands interfaceCommands, final boolean oldValue,
                                          final boolean newValue) {
        if (!oldValue && newValue) {
            interfaceCommands.addDhcpSubCommand("ipv6 address autoconfig");
        } else if (oldValue && !newValue) {
            interfaceCommands.addNegativeDhcpSubCommand("no ipv6 address autoconfig");
        }
    }

    /**
     * interfaceObj is the committed interface, so the passive or switchport check uses the new
     * mode and not the deployed one.
     */
    private static void generateDadAttemptsDelta(InterfaceCommands interfaceCommands,
                                                 final InterfaceIPv6 oldV6, final InterfaceIPv6 newV6,
                                                 final AddressableNetworkInterface interfaceObj,
                                                 final boolean isBridgeGroupMember,
                                                 final boolean wasBridgeGroupMember) {
        if (isBridgeGroupMember) {
            logger.info("Skip generating 'ipv6 nd dad attempts' command as interface is BVI member");
            return;
        }

        if (interfaceObj instanceof PhysicalInterface
                && (((PhysicalInterface) interfaceObj).getMode() == InterfaceModeType.PASSIVE
                || ((PhysicalInterface) interfaceObj).getMode() == InterfaceModeType.SWITCHPORT)) {
            logger.info("Skip generating 'ipv6 nd dad attempts' command as interface is in passive/switchport mode");
            return;
        }

        // equals is called on the committed value, so newV6.getDadAttempts() must not be null.
        // wasBridgeGroupMember forces the command even when the count is unchanged, because the
        // early return above skipped it while the interface was a member.
        if (!newV6.getDadAttempts().equals(oldV6.getDadAttempts())
                || wasBridgeGroupMember) {
            // For example, a committed count of 3 produces "ipv6 nd dad attempts 3".
            String command = "ipv6 nd dad attempts " + newV6.getDadAttempts();
            interfaceCommands.addGeneralSubCommand(command);
        }
    }
}
