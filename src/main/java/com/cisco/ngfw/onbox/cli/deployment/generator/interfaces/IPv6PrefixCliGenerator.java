/*
 * Emits "ipv6 nd prefix" sub-commands for an interface without comparing old and new prefixes.
 * Every deployed prefix is negated and every deploying prefix is then added, so an unchanged
 * prefix yields both a "no" line and a re-add. A null list on either side simply adds nothing for
 * that side.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.interfaces;

import com.cisco.ngfw.onbox.models.IPv6Prefix;

import java.util.List;

/**
 * Generate CLI commands for IPv6 prefixes.
 */
public final class IPv6PrefixCliGenerator {
    /**
     * The %s is filled with the value of getPrefix() exactly as returned, with no checks or
     * formatting.
     */
    private static final String PREFIX_TEMPLATE = "ipv6 nd prefix %s";
    private static final String NO_PREFIX_TEMPLATE = "no ipv6 nd prefix %s";

    static void generateDelta(InterfaceCommands interfaceCommands,
                              List<IPv6Prefix> deployedObjects, List<IPv6Prefix> deployingObjects) {
        // Remove all deployed prefixes.
        generateDeletePrefix(interfaceCommands, deployedObjects);
        // Add all deploying prefixes.
        generateAddDelta(interfaceCommands, deployingObjects);
    }

    private static void generateAddDelta(InterfaceCommands interfaceCommands,
                                         List<IPv6Prefix> deployingAddresses) {
        if (deployingAddresses != null) {
            for (IPv6Prefix ipv6Address : deployingAddresses) {
                interfaceCommands.addGeneralSubCommand(String.format(PREFIX_TEMPLATE,
                        ipv6Address.getPrefix()));
            }
        }
    }

    private static void generateDeletePrefix(InterfaceCommands interfaceCommands,
                                             List<IPv6Prefix> deployedAddresses) {

        if (deployedAddresses != null) {
            for (IPv6Prefix ipv6Address : deployedAddresses) {
                // Negations go to the negative general channel of InterfaceCommands, kept apart
                // from the additions made through addGeneralSubCommand.
                interfaceCommands.addNegativeGeneralSubCommand(
                        String.format(NO_PREFIX_TEMPLATE, ipv6Address.getPrefix()));
            }
        }
    }
}
