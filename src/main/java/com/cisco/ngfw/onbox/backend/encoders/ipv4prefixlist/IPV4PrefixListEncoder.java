/*
 * Assembles one IPV4PrefixList by reading the list name from "/ipv4PrefixListName" and then
 * handing the same reader to the injected entry encoder for all of its entries.
 */
package com.cisco.ngfw.onbox.backend.encoders.ipv4prefixlist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.ipprefix.IPV4PrefixList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IPV4PrefixListEncoder extends BaseEncoder<IPV4PrefixList> {
  /**
   * Entry encoder supplied by Spring through the constructor and used for every encode call.
   */
  private IPV4PrefixEntryEncoder ipV4PrefixEntryEncoder;

  @Autowired
  public IPV4PrefixListEncoder(IPV4PrefixEntryEncoder ipV4PrefixEntryEncoder) {
    this.ipV4PrefixEntryEncoder = ipV4PrefixEntryEncoder;
  }

  @Override
  public IPV4PrefixList encode(SmartCLIReader reader) {
    IPV4PrefixList ipv4PrefixList = new IPV4PrefixList();
    ipv4PrefixList.setName(reader.getValue("/ipv4PrefixListName", "prefix-list-name"));
    // The name is read before the entries, so both come from the reader in that order.
    ipv4PrefixList.setEntries(ipV4PrefixEntryEncoder.encodeAll(reader));
    return ipv4PrefixList;
  }
}
