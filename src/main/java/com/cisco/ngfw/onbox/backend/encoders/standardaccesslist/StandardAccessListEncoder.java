/*
 * Builds one StandardAccessList from a SmartCLI reader. The name comes from the
 * "/standardAccessListName" record, and the entries come from the injected
 * StandardAccessEntryEncoder, which goes on reading from the same reader.
 */
package com.cisco.ngfw.onbox.backend.encoders.standardaccesslist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.acl.StandardAccessList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StandardAccessListEncoder extends BaseEncoder<StandardAccessList> {

    private StandardAccessEntryEncoder standardAccessEntryEncoder;

    @Autowired
    public StandardAccessListEncoder(StandardAccessEntryEncoder standardAccessEntryEncoder) {
        this.standardAccessEntryEncoder = standardAccessEntryEncoder;
    }

    @Override
    public StandardAccessList encode(SmartCLIReader smartCliReader) {
        StandardAccessList standardAccessList = new StandardAccessList();
        standardAccessList.setName(smartCliReader.getValue("/standardAccessListName", "access-list-name"));
        // If no action records follow the name, encodeAll returns an empty list, so a named list
        // with no entries is still returned.
        standardAccessList.setEntries(standardAccessEntryEncoder.encodeAll(smartCliReader));
        return standardAccessList;
    }
}
