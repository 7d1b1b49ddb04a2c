/*
 * Checks InterfaceIPv6Cli.generateCliLines when router advertisements go from off to on, expecting
 * one line in the submode removal list and none in the submode list.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.InterfaceIPv6;
import com.cisco.ngfw.onbox.models.PhysicalInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Router advertisement changes on an interface.
 */
class InterfaceIPv6CliTest {

    @Test
    void enablingRouterAdvertisementsRemovesSuppressRa() {
        List<CliLine> submodeLines = new ArrayList<>();
        List<CliLine> submodeNoLines = new ArrayList<>();

        // The first interface has advertisements enabled and the second has them disabled; the new
        // state comes first, as the expected output shows.
        new InterfaceIPv6Cli().generateCliLines(submodeLines, submodeNoLines, new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), intf(true), intf(false), null);

        // Nothing is added in the submode.
        assertEquals(Arrays.asList(), texts(submodeLines));
        // Turning advertisements on is written as removing suppress-ra.
        assertEquals(Arrays.asList("no ipv6 nd suppress-ra"), texts(submodeNoLines));
    }

    /**
     * Interface holding only an IPv6 block with the advertisement flag set.
     */
    private static PhysicalInterface intf(boolean enableRA) {
        InterfaceIPv6 ipv6 = new InterfaceIPv6();
        ipv6.setEnableRA(enableRA);
        PhysicalInterface intf = new PhysicalInterface();
        intf.setIpv6(ipv6);
        return intf;
    }

    private static List<String> texts(List<CliLine> lines) {
        return lines.stream().map(CliLine::getCommandLine).collect(Collectors.toList());
    }
}
