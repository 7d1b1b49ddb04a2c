/*
 * Writes one prefix-list entry, or a list of them, into the writer under the /ipv6PrefixListAction
 * path, one attribute per entry field. The list form decodes entries in list order and calls
 * duplicateLast between consecutive entries, so each entry after the first is written after a
 * fresh duplicate.
 */
package com.cisco.ngfw.onbox.backend.decoders.ipv6prefixlist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.ipprefix.IPPrefixEntry;

import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class IPV6PrefixEntryDecoder extends BaseDecoder<IPPrefixEntry> {

    @Override
    public void decode(IPPrefixEntry ipPrefixEntry, SmartCLIWriter writer) {
        // A null entry writes nothing at all.
        if (ipPrefixEntry != null) {
            writer.setValue("/ipv6PrefixListAction", "action", ipPrefixEntry.getAction());
            writer.setValue("/ipv6PrefixListAction", "sequence-number", ipPrefixEntry.getSequence());
            writer.setValue("/ipv6PrefixListAction", "ip-address-mask", ipPrefixEntry.getIpAddress());
            writer.setValue("/ipv6PrefixListAction", "max-prefix-length", ipPrefixEntry.getMaxPrefixLength());
            writer.setValue("/ipv6PrefixListAction", "min-prefix-length", ipPrefixEntry.getMinPrefixLength());
        }
    }

    @Override
    public void decode(List<IPPrefixEntry> entitySet, SmartCLIWriter writer) {
        if (entitySet != null) {
            Iterator<IPPrefixEntry> iterator = entitySet.iterator();
            while (iterator.hasNext()) {
                decode(iterator.next(), writer);
                // This is checked after decoding, so no duplicate follows the last entry: three
                // entries give decode, duplicate, decode, duplicate, decode.
                if (iterator.hasNext()) {
                    writer.duplicateLast("/ipv6PrefixListAction");
                }
            }
        }
    }
}
