/*
 * Writes standard community-list entries into a SmartCLIWriter, filling one
 * /standardCommunityListAction line per entry with its action, community numbers and well-known
 * community properties. The list form decodes entries in order and duplicates the line between
 * consecutive entries, so each following entry writes to its own copy.
 */
package com.cisco.ngfw.onbox.backend.decoders.standardcommunitylist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.communitylist.StandardCommunityEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Decoder service for {@link StandardCommunityEntry}.
 *
 */
@Component
public class StandardCommunityEntryDecoder extends BaseDecoder<StandardCommunityEntry> {

    @Override
    public void decode(StandardCommunityEntry standardCommunityEntry, SmartCLIWriter writer) {
        // A null entry writes nothing, but in the list form the line is still duplicated after it
        // if more entries follow.
        if (standardCommunityEntry != null) {
            writer.setValue("/standardCommunityListAction", "action", standardCommunityEntry.getAction());
            writer.setValue("/standardCommunityListAction", "community-number", standardCommunityEntry.getCommunities());
            // Labels are added through when in a fixed order. For example, internet and no-export
            // set with no-advertise unset gives ["internet", "no-export"], and no set flag gives
            // an empty list.
            List<String> properties = new ArrayList<>();
            when(standardCommunityEntry.isInternet(), properties::add, "internet");
            when(standardCommunityEntry.isNoAdvertise(), properties::add, "no-advertise");
            when(standardCommunityEntry.isNoExport(), properties::add, "no-export");
            writer.setValue("/standardCommunityListAction", "properties", properties);
        }
    }

    @Override
    public void decode(List<StandardCommunityEntry> entitySet, SmartCLIWriter writer) {
        if (entitySet != null) {

            Iterator<StandardCommunityEntry> iterator = entitySet.iterator();
            while (iterator.hasNext()) {
                decode(iterator.next(), writer);
                // For three entries this duplicates twice, and nothing at all is written for a
                // null list.
                if (iterator.hasNext()) {
                    writer.duplicateLast("/standardCommunityListAction");
                }
            }
        }
    }
}
