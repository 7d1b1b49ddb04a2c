/*
 * Writes one expanded community list. The list name is set under the list name path, and then the
 * entries go to the injected entry decoder, which writes each one under the action path.
 */
package com.cisco.ngfw.onbox.backend.decoders.expandedcommunitylist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.communitylist.ExpandedCommunityList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExpandedCommunityListDecoder extends BaseDecoder<ExpandedCommunityList> {

    private ExpandedCommunityEntryDecoder expandedCommunityEntryDecoder;

    @Autowired
    public ExpandedCommunityListDecoder(ExpandedCommunityEntryDecoder expandedCommunityEntryDecoder) {
        this.expandedCommunityEntryDecoder = expandedCommunityEntryDecoder;
    }

    @Override
    public void decode(ExpandedCommunityList expandedCommunityList, SmartCLIWriter writer) {
        // The name is written before the entries. The list object is dereferenced directly, so the
        // caller must pass a non-null list.
        writer.setValue("/expandedCommunityListName", "list-name", expandedCommunityList.getName());
        expandedCommunityEntryDecoder.decode(expandedCommunityList.getEntries(), writer);
    }
}
