/*
 * Checks InterfaceIPv4Cli.generateCliLines for an interface that stays on DHCP while its route
 * metric goes from 5 to unset. The call fills many output lists; the test keeps only the DHCP list
 * and the no-DHCP list.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.IPv4Type;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.PhysicalInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * DHCP route distance changes on an interface that stays on DHCP.
 */
class InterfaceIPv4CliTest {

    @Test
    void clearingTheRouteDistanceRemovesTheOldOne() {
        List<CliLine> dhcpLines = new ArrayList<>();
        List<CliLine> noDhcpLines = new ArrayList<>();

        // The deploying interface, with a null metric, comes before the deployed one, with metric
        // 5; the last argument is null.
        new InterfaceIPv4Cli().generateCliLines(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), dhcpLines, noDhcpLines, dhcpIntf(null), dhcpIntf(5), null);

        // Nothing new is set for DHCP.
        assertEquals(Arrays.asList(), texts(dhcpLines));
        // The removal line carries the old value 5.
        assertEquals(Arrays.asList("no dhcp client route distance 5"), texts(noDhcpLines));
    }

    /**
     * DHCP IPv4 on an interface named inside; the metric may be null.
     */
    private static PhysicalInterface dhcpIntf(Integer routeMetric) {
        InterfaceIPv4 ipv4 = new InterfaceIPv4();
        ipv4.setIpType(IPv4Type.DHCP);
        ipv4.setDhcpRouteMetric(routeMetric);
        PhysicalInterface intf = new PhysicalInterface();
        intf.setName("inside");
        intf.setIpv4(ipv4);
        return intf;
    }

    private static List<String> texts(List<CliLine> lines) {
        return lines.stream().map(CliLine::getCommandLine).collect(Collectors.toList());
    }
}
