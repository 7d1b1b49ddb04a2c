/*
 * Formats the IPv4 prefix-list commands that the base class emits to create, delete or sync a
 * list. Each entry command puts the list name and its sequence number before the raw permit or
 * deny line.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.ipprefix;

import com.cisco.ngfw.onbox.models.ipprefix.IPV4PrefixList;

public class IPV4PrefixListCli extends IPPrefixCliBase<IPV4PrefixList> {

	@Override
	public String getDeleteListLine(String prefixName) {
		return String.format("no prefix-list %s", prefixName);
	}

	@Override
	public String getFullRemoveLine(String prefixName, long sequence, String rawLine) {
		return String.format("no prefix-list %s seq %d %s", prefixName, sequence, rawLine);
	}

	@Override
	public String getFullInsertLine(String prefixName, long sequence, String rawLine) {
		return String.format("prefix-list %s seq %d %s", prefixName, sequence, rawLine);
	}

	@Override
	public int getDefaultMaxPrefixLength() {
		// An IPv4 prefix is at most 32 bits long.
		return 32;
	}

}
