/*
 * Writes standard access-list entries into a SmartCLIWriter as one action block per entry, with
 * one network line per network object. Template lines are duplicated so each entry and each
 * network gets its own copy.
 */
package com.cisco.ngfw.onbox.backend.decoders.standardaccesslist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.acl.StandardAccessEntry;

import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Decoder service for {@link StandardAccessEntry}.
 *
 */
@Component
public class StandardAccessEntryDecoder extends BaseDecoder<StandardAccessEntry> {

    @Override
    public void decode(StandardAccessEntry standardAccessEntry, SmartCLIWriter writer) {
        writer.setValue("/pseudoConfigureAction", "action", standardAccessEntry.getAction());
        // getNetworks must be non-null, and an empty list writes the action but no network line.
        // Each duplicateLast comes before its setValue, pairing every network with a copy of the
        // last /standardAccessListAction line.
        for (NetworkObjectBase networkObjectBase : standardAccessEntry.getNetworks()) {
            writer.duplicateLast("/standardAccessListAction");
            writer.setValue("/standardAccessListAction", "network-object", networkObjectBase);
        }
    }

    @Override
    public void decode(List<StandardAccessEntry> entitySet, SmartCLIWriter writer) {
        if (entitySet != null) {
            Iterator<StandardAccessEntry> iterator = entitySet.iterator();
            while (iterator.hasNext()) {
                decode(iterator.next(), writer);
                // Duplicates only between entries, so three entries trigger two duplications and a
                // single entry triggers none. A null list writes nothing.
                if (iterator.hasNext()) {
                    writer.duplicateLast("/pseudoConfigureAction");
                }
            }
        }
    }
}
