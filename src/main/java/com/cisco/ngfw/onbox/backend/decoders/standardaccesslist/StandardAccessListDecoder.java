package com.cisco.ngfw.onbox.backend.decoders.standardaccesslist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.acl.StandardAccessList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Decoder service for {@link StandardAccessList}.
 *
 */
@Component
public class StandardAccessListDecoder extends BaseDecoder<StandardAccessList> {

    /**
     * {@link StandardAccessEntryDecoder} instance created & autowired by Spring
     */
    private StandardAccessEntryDecoder standardAccessEntryDecoder;

    /**
     * Constructor that takes in all child decoders. They are auto-wired by Spring at application start
     *
     * @param standardAccessEntryDecoder decoder for the entries of the list
     */
    @Autowired
    public StandardAccessListDecoder(StandardAccessEntryDecoder standardAccessEntryDecoder) {
        // Entry writing is handed to this decoder so that list and entry output share one writer.
        this.standardAccessEntryDecoder = standardAccessEntryDecoder;
    }

    /**
     * The name has to be set before the entries, because the entry decoder only duplicates rows
     * that already exist.
     */
    @Override
    public void decode(StandardAccessList standardAccessList, SmartCLIWriter writer) {
        writer.setValue("/standardAccessListName", "access-list-name", standardAccessList.getName());
        // A null entry list is skipped by the entry decoder, so a list with no entries still gets
        // its name written.
        standardAccessEntryDecoder.decode(standardAccessList.getEntries(), writer);
    }
}
