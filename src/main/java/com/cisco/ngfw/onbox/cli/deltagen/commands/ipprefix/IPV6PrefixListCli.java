/*
 * Formats the IPv6 prefix-list commands. They match the IPv4 ones except for the leading 'ipv6'
 * keyword, so the base class's create, delete and edit sync works the same for both.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.ipprefix;

import com.cisco.ngfw.onbox.models.ipprefix.IPV6PrefixList;

public class IPV6PrefixListCli extends IPPrefixCliBase<IPV6PrefixList> {

	@Override
	public String getDeleteListLine(String prefixName) {
		return String.format("no ipv6 prefix-list %s", prefixName);
	}

	@Override
	public String getFullRemoveLine(String prefixName, long sequence, String rawLine) {
		return String.format("no ipv6 prefix-list %s seq %d %s", prefixName, sequence, rawLine);
	}

	@Override
	public String getFullInsertLine(String prefixName, long sequence, String rawLine) {
		return String.format("ipv6 prefix-list %s seq %d %s", prefixName, sequence, rawLine);
	}

	@Override
	public int getDefaultMaxPrefixLength() {
		// An IPv6 prefix is at most 128 bits long.
		return 128;
	}
}
