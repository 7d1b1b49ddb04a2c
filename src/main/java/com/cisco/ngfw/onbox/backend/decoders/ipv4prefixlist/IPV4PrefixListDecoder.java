/*
 * Writes an IPv4 prefix list by setting its name on /ipv4PrefixListName and then handing its
 * entries to the injected entry decoder, so the name is always written before any entry action.
 */
package com.cisco.ngfw.onbox.backend.decoders.ipv4prefixlist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.ipprefix.IPV4PrefixList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IPV4PrefixListDecoder extends BaseDecoder<IPV4PrefixList> {


    private IPV4PrefixEntryDecoder ipV4PrefixEntryDecoder;

    @Autowired
    public IPV4PrefixListDecoder(IPV4PrefixEntryDecoder ipV4PrefixEntryDecoder) {
        this.ipV4PrefixEntryDecoder = ipV4PrefixEntryDecoder;
    }

    @Override
    public void decode(IPV4PrefixList ipV4PrefixList, SmartCLIWriter writer) {
        writer.setValue("/ipv4PrefixListName", "prefix-list-name", ipV4PrefixList.getName());
        // A null entry list is passed through unchanged; the entry decoder writes nothing for it.
        ipV4PrefixEntryDecoder.decode(ipV4PrefixList.getEntries(), writer);
    }

}
