/*
 * Writes an IPv6 prefix list by setting its name on /ipv6PrefixListName and then handing its
 * entries to the injected entry decoder, so the name is always written before any entry action.
 */
package com.cisco.ngfw.onbox.backend.decoders.ipv6prefixlist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.ipprefix.IPV6PrefixList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IPV6PrefixListDecoder extends BaseDecoder<IPV6PrefixList> {

    private IPV6PrefixEntryDecoder ipV6PrefixEntryDecoder;

    @Autowired
    public IPV6PrefixListDecoder(IPV6PrefixEntryDecoder ipV6PrefixEntryDecoder) {
        this.ipV6PrefixEntryDecoder = ipV6PrefixEntryDecoder;
    }

    @Override
    public void decode(IPV6PrefixList ipV6PrefixList, SmartCLIWriter writer) {
        writer.setValue("/ipv6PrefixListName", "prefix-list-name", ipV6PrefixList.getName());
        // A null entry list is passed through unchanged; the entry decoder writes nothing for it.
        ipV6PrefixEntryDecoder.decode(ipV6PrefixList.getEntries(), writer);
    }

}
