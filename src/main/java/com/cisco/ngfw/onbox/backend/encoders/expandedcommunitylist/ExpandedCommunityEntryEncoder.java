/*
 * Collects the entries of an expanded community list, one ExpandedCommunityEntry per
 * expandedCommunityListAction line, each holding an action and a regular expression.
 */
package com.cisco.ngfw.onbox.backend.encoders.expandedcommunitylist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.EntryAction;
import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;
import com.cisco.ngfw.onbox.models.communitylist.ExpandedCommunityEntry;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Encodes expanded community list entries
 *
 */
@Component
public class ExpandedCommunityEntryEncoder extends BaseEncoder<ExpandedCommunityEntry> {

    @Override
    public List<ExpandedCommunityEntry> encodeAll(SmartCLIReader reader) {
        List<ExpandedCommunityEntry> expandedCommunityEntries = new ArrayList<>();

        // The loop runs while the reader reports another action line; with none, an empty list is
        // returned, never null.
        while (reader.hasNext("/expandedCommunityListAction")) {
            ExpandedCommunityEntry expandedCommunityEntry = new ExpandedCommunityEntry();

            // The action text is turned into an EntryAction through EnumType.toEnum.
            expandedCommunityEntry.setAction(EnumType.toEnum(EntryAction.class,
                reader.getValue("/expandedCommunityListAction", "action")));

            // The regex comes from the same action line as the action, read after it with
            // peekValue.
            expandedCommunityEntry.setRegularExpression(
                reader.peekValue("/expandedCommunityListAction", "regex"));

            expandedCommunityEntries.add(expandedCommunityEntry);
        }

        return expandedCommunityEntries;
    }
}
