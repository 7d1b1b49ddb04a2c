/*
 * Builds the list of IPv4 prefix-list entries by looping over the reader's "/ipv4PrefixListAction"
 * records. Each record becomes one IPPrefixEntry holding its action, sequence number, prefix text
 * and minimum and maximum prefix lengths.
 */
package com.cisco.ngfw.onbox.backend.encoders.ipv4prefixlist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.EntryAction;
import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;
import com.cisco.ngfw.onbox.models.ipprefix.IPPrefixEntry;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class IPV4PrefixEntryEncoder extends BaseEncoder<IPPrefixEntry> {
  @Override
  public List<IPPrefixEntry> encodeAll(SmartCLIReader reader) {
    // Entries keep the order in which the reader yields them, and an empty list rather than null
    // comes back when no record matches.
    List<IPPrefixEntry> ipPrefixEntries = new ArrayList<>();
    String qualifier = "/ipv4PrefixListAction";
    // The only way out of the loop is hasNext turning false for this qualifier, so the reader
    // calls made in the body decide when it stops.
    while (reader.hasNext(qualifier)) {
      IPPrefixEntry ipPrefixEntry = new IPPrefixEntry();
      // The action text is turned into an EntryAction through EnumType.toEnum; the remaining
      // fields come from peek reads on the same qualifier.
      ipPrefixEntry.setAction(EnumType.toEnum(EntryAction.class,
          reader.getValue(qualifier, "action")));
      ipPrefixEntry.setSequence(reader.peekLongValue(qualifier, "sequence-number"));
      ipPrefixEntry.setIpAddress(reader.peekValue(qualifier, "ip-address-mask"));
      ipPrefixEntry.setMaxPrefixLength(reader.peekIntegerValue(qualifier, "max-prefix-length"));
      ipPrefixEntry.setMinPrefixLength(reader.peekIntegerValue(qualifier, "min-prefix-length"));
      ipPrefixEntries.add(ipPrefixEntry);
    }
    return ipPrefixEntries;
  }
}
