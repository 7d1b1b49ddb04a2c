/*
 * Builds an ExpandedCommunityList from its name line followed by its entries, delegating the
 * entries to ExpandedCommunityEntryEncoder.
 */
package com.cisco.ngfw.onbox.backend.encoders.expandedcommunitylist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.communitylist.ExpandedCommunityList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Encoder for expanded community lists CLIs
 *
 */
@Component
public class ExpandedCommunityListEncoder extends BaseEncoder<ExpandedCommunityList> {
    private ExpandedCommunityEntryEncoder expandedCommunityEntryEncoder;

    @Autowired
    public ExpandedCommunityListEncoder(ExpandedCommunityEntryEncoder expandedCommunityEntryEncoder) {
        this.expandedCommunityEntryEncoder = expandedCommunityEntryEncoder;
    }

    @Override
    public ExpandedCommunityList encode(SmartCLIReader reader) {
        ExpandedCommunityList expandedCommunityList = new ExpandedCommunityList();
        // The name is read before the entries, and both calls are made in that order on the shared
        // reader.
        expandedCommunityList.setName(reader.getValue("/expandedCommunityListName", "list-name"));
        // Entries is always a list, empty when no action lines follow.
        expandedCommunityList.setEntries(expandedCommunityEntryEncoder.encodeAll(reader));

        return expandedCommunityList;
    }
}
