/*
 * Writes "ipv6 nd prefix" lines for an interface submode without comparing old and new. Every
 * deployed prefix gets a "no" line and every deploying prefix gets an add line, both at indent 1.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.IPv6Prefix;

import java.util.List;

public final class IPv6PrefixCli {

    public void generateDelta(List<CliLine> submodeCliLines, List<CliLine> submodeNoCliLines,
        List<IPv6Prefix> deployedObjects, List<IPv6Prefix> deployingObjects) {
        // Because nothing is compared, an unchanged prefix appears in both lists. Example:
        // "2001:db8::/64" both deployed and deploying gives "no ipv6 nd prefix 2001:db8::/64" and
        // "ipv6 nd prefix 2001:db8::/64".
        generateDeletePrefix(submodeNoCliLines, deployedObjects);
        generateAddDelta(submodeCliLines, deployingObjects);
    }

    protected void generateAddDelta(List<CliLine> submodeCliLines, List<IPv6Prefix> deployingAddresses) {
        // A null list produces no lines, in both this method and generateDeletePrefix.
        if (deployingAddresses != null){
            for (IPv6Prefix ipv6Address : deployingAddresses) {
                submodeCliLines.add(new CliLine(1, getCommand(ipv6Address)));
            }
        }
    }

    protected void generateDeletePrefix(List<CliLine> submodeNoCliLines,
                                                            List<IPv6Prefix> deployedAddresses) {
        if (deployedAddresses != null) {
            for (IPv6Prefix ipv6Address : deployedAddresses) {
                submodeNoCliLines.add(new CliLine(1, getDeleteCommand(ipv6Address)));
            }
        }
    }

    private String getCommand(IPv6Prefix prefix) {
        StringBuilder sb = new StringBuilder("ipv6 nd prefix ");
        sb.append(prefix.getPrefix());
        return sb.toString();
    }

    private String getDeleteCommand(IPv6Prefix prefix) {
        StringBuilder sb = new StringBuilder();
        sb.append("no ipv6 nd prefix ");
        sb.append(prefix.getPrefix());
        return sb.toString();
    }
}
