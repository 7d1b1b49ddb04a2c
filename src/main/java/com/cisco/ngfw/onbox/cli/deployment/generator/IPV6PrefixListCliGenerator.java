/*
 * Supplies the IPv6 command syntax, the same as the IPv4 form with an "ipv6" keyword: "ipv6
 * prefix-list NAME seq N LINE" inserts an entry, the same command prefixed with "no" removes one,
 * and "no ipv6 prefix-list NAME" drops the list.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.models.ipprefix.IPV6PrefixList;

public class IPV6PrefixListCliGenerator extends IPPrefixCliGeneratorBase<IPV6PrefixList> {

    @Override
    String getDeleteListLine(String prefixName) {
        return String.format("no ipv6 prefix-list %s", prefixName);
    }

    @Override
    String getFullRemoveLine(String prefixName, long sequence, String rawLine) {
        return String.format("no ipv6 prefix-list %s seq %d %s", prefixName, sequence, rawLine);
    }

    @Override
    String getFullInsertLine(String prefixName, long sequence, String rawLine) {
        return String.format("ipv6 prefix-list %s seq %d %s", prefixName, sequence, rawLine);
    }
}
