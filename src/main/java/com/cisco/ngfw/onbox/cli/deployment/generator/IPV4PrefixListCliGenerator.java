/*
 * Supplies the IPv4 command syntax: "prefix-list NAME seq N LINE" to insert an entry, the same
 * command prefixed with "no" to remove an entry, and "no prefix-list NAME" to drop the whole list.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.models.ipprefix.IPV4PrefixList;

public class IPV4PrefixListCliGenerator extends IPPrefixCliGeneratorBase<IPV4PrefixList> {

    @Override
    String getDeleteListLine(String prefixName) {
        return String.format("no prefix-list %s", prefixName);
    }

    @Override
    String getFullRemoveLine(String prefixName, long sequence, String rawLine) {
        return String.format("no prefix-list %s seq %d %s", prefixName, sequence, rawLine);
    }

    @Override
    String getFullInsertLine(String prefixName, long sequence, String rawLine) {
        return String.format("prefix-list %s seq %d %s", prefixName, sequence, rawLine);
    }
}
