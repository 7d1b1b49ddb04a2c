/*
 * Builds one StandardCommunityList from a SmartCLI reader. The name comes from the list-name value
 * of the "/standardCommunityListName" record, and the entries come from the injected
 * StandardCommunityEntryEncoder, which reads the action records that follow from the same reader.
 */
package com.cisco.ngfw.onbox.backend.encoders.standardcommunitylist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.communitylist.StandardCommunityList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StandardCommunityListEncoder extends BaseEncoder<StandardCommunityList> {
    private StandardCommunityEntryEncoder standardCommunityEntryEncoder;

    @Autowired
    public StandardCommunityListEncoder(StandardCommunityEntryEncoder standardCommunityEntryEncoder) {
        this.standardCommunityEntryEncoder = standardCommunityEntryEncoder;
    }

    @Override
    public StandardCommunityList encode(SmartCLIReader smartCliReader) {
        StandardCommunityList standardCommunityList = new StandardCommunityList();
        standardCommunityList.setName(smartCliReader.getValue("/standardCommunityListName", "list-name"));
        // If hasNext finds no action record, encodeAll returns an empty list, so a named list with
        // no entries is still produced.
        standardCommunityList.setEntries(standardCommunityEntryEncoder.encodeAll(smartCliReader));
        return standardCommunityList;
    }
}
