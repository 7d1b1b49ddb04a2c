/*
 * Builds an AS-path list from a SmartCLIReader by taking the list name from the /aspathlist line
 * and delegating the entries to ASPathEntryEncoder on the same reader.
 */
package com.cisco.ngfw.onbox.backend.encoders.aspathlist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.aspath.ASPathList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ASPathListEncoder extends BaseEncoder<ASPathList> {

    private ASPathEntryEncoder asPathEntryEncoder;

    @Autowired
    public ASPathListEncoder(ASPathEntryEncoder asPathEntryEncoder) {
        this.asPathEntryEncoder = asPathEntryEncoder;
    }

    @Override
    public ASPathList encode(SmartCLIReader reader) {
        ASPathList asPathList = new ASPathList();
        // The name comes from the acl-number field and is read before the entries are collected.
        asPathList.setName(reader.getValue("/aspathlist", "acl-number"));
        asPathList.setEntries(asPathEntryEncoder.encodeAll(reader));
        return asPathList;
    }
}
