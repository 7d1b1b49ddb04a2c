/*
 * Helpers for RA VPN CLI generation. One appends a removal line for each IPv4 and IPv6 local
 * address pool to the runtime's line list. The other classifies an address string as IPv6 or not.
 * The two helpers are independent and share only the logger.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn.ra;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.NetworkObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.NetworkObject;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for RA VPN CLI generation.
 *
 */
public class RaVpnUtil {

    private static Logger logger = LoggerFactory.getLogger(RaVpnUtil.class);

    /**
     * Remove address pool objects on policy deletion
     */
    public static void removePoolObjectsOnPolicyDeletion(SortedSet<NetworkObject> ipv4LocalAddressPool,
                                                         SortedSet<NetworkObject> ipv6LocalAddressPool,
                                                         DeltaCliRuntime deltaCliRuntime) {
        // Each pool object becomes one "no ip local pool" or "no ipv6 local pool" line, named by
        // its CLI name and added in set order. A null set is skipped and an empty one adds
        // nothing.
        if (ipv4LocalAddressPool != null) {
            for (NetworkObject ipv4Nw : ipv4LocalAddressPool) {
                String ipv4PoolName = NetworkObjectCli.getLinaCliName(ipv4Nw);
                List<CliLine> cliLines = deltaCliRuntime.getCliLines();
                cliLines.add(new CliLine(0, "no ip local pool " + ipv4PoolName, CliLine.CommandType.DELETE_OBJECT));
            }
        }
        if (ipv6LocalAddressPool != null) {
            for (NetworkObject ipv6Nw : ipv6LocalAddressPool) {
                String ipv6PoolName = NetworkObjectCli.getLinaCliName(ipv6Nw);
                List<CliLine> cliLines = deltaCliRuntime.getCliLines();
                cliLines.add(new CliLine(0, "no ipv6 local pool " + ipv6PoolName, CliLine.CommandType.DELETE_OBJECT));
            }
        }
    }

    public static boolean isIPv6(String ipAddress) {
        boolean isIPv6 = false;
        if (ipAddress != null) {

            try {
                String[] split = ipAddress.split("/");
                ipAddress = split[0];
                InetAddress inetAddress = InetAddress.getByName(ipAddress);
                isIPv6 = inetAddress instanceof Inet6Address;
            } catch (UnknownHostException e) {
                logger.error("Exception in RaVpnUtil : isIPv6" + e.getMessage());
            }
        }
        return isIPv6;
    }
}
