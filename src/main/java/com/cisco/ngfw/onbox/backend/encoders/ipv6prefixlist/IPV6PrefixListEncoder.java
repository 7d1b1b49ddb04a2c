/*
 * Assembles one IPV6PrefixList by reading its name from "/ipv6PrefixListName" and then letting the
 * injected entry encoder read all entries from the same reader.
 */
package com.cisco.ngfw.onbox.backend.encoders.ipv6prefixlist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.ipprefix.IPV6PrefixList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IPV6PrefixListEncoder extends BaseEncoder<IPV6PrefixList> {
  /**
   * Entry encoder injected by Spring through the constructor.
   */
  private IPV6PrefixEntryEncoder ipV6PrefixEntryEncoder;

  @Autowired
  public IPV6PrefixListEncoder(IPV6PrefixEntryEncoder ipV6PrefixEntryEncoder) {
    this.ipV6PrefixEntryEncoder = ipV6PrefixEntryEncoder;
  }

  @Override
  public IPV6PrefixList encode(SmartCLIReader reader) {
    IPV6PrefixList ipV6PrefixList = new IPV6PrefixList();
    ipV6PrefixList.setName(reader.getValue("/ipv6PrefixListName", "prefix-list-name"));
    // The name is read first and the entries after it, from one shared reader.
    ipV6PrefixList.setEntries(ipV6PrefixEntryEncoder.encodeAll(reader));
    return ipV6PrefixList;
  }
}
