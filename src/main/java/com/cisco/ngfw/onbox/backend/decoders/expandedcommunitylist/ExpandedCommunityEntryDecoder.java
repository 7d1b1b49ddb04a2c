/*
 * Writes expanded community list entries. Each entry sets its action and regular expression under
 * the list action path. The list overload walks the entries and calls duplicateLast on that path
 * between consecutive entries.
 */
package com.cisco.ngfw.onbox.backend.decoders.expandedcommunitylist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.communitylist.ExpandedCommunityEntry;

import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ExpandedCommunityEntryDecoder extends BaseDecoder<ExpandedCommunityEntry> {

    @Override
    public void decode(ExpandedCommunityEntry expandedCommunityEntry, final SmartCLIWriter writer) {
        if (expandedCommunityEntry != null) {
            writer.setValue("/expandedCommunityListAction", "action", expandedCommunityEntry.getAction());
            writer.setValue("/expandedCommunityListAction", "regex", expandedCommunityEntry.getRegularExpression());
        }
    }

    /**
     * For three entries the calls run decode, duplicate, decode, duplicate, decode, so n entries
     * give n-1 duplicate calls. An empty or null list gives none. A null element writes nothing,
     * but it still triggers duplicateLast when more entries follow.
     */
    @Override
    public void decode(List<ExpandedCommunityEntry> entitySet, SmartCLIWriter writer) {
        if (entitySet != null) {
            final Iterator<ExpandedCommunityEntry> iterator = entitySet.iterator();

            while (iterator.hasNext()) {
                decode(iterator.next(), writer);
                if (iterator.hasNext()) {
                    writer.duplicateLast("/expandedCommunityListAction");
                }
            }
        }
    }
}
