package com.cisco.ngfw.onbox.backend.decoders.standardcommunitylist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.communitylist.StandardCommunityList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Decoder service for {@link StandardCommunityList}.
 */
@Component
public class StandardCommunityListDecoder extends BaseDecoder<StandardCommunityList> {

    /**
     * {@link StandardCommunityEntryDecoder} instance created & autowired by Spring
     */
    private StandardCommunityEntryDecoder standardCommunityEntryDecoder;

    /**
     * Constructor that takes in all child decoders. They are auto-wired by Spring at application start
     *
     * @param standardCommunityEntryDecoder decoder for the entries of the list
     */
    @Autowired
    public StandardCommunityListDecoder(StandardCommunityEntryDecoder standardCommunityEntryDecoder) {
        // Entry writing is handed to this decoder so that the name and the entries go to one
        // writer.
        this.standardCommunityEntryDecoder = standardCommunityEntryDecoder;
    }

    /**
     * The name is written first, so the entry rows that follow are under the list name.
     */
    @Override
    public void decode(StandardCommunityList standardCommunityList, SmartCLIWriter writer) {
        writer.setValue("/standardCommunityListName", "list-name", standardCommunityList.getName());
        standardCommunityEntryDecoder.decode(standardCommunityList.getEntries(), writer);
    }

}
