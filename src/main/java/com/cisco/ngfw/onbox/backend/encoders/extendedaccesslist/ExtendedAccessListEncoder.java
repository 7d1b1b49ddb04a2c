/*
 * Builds an ExtendedAccessList from its name line and the entries that ExtendedAccessEntryEncoder
 * reads after it from the same reader.
 */
package com.cisco.ngfw.onbox.backend.encoders.extendedaccesslist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Encoder for extended access list CLIs
 *
 */
@Component
public class ExtendedAccessListEncoder extends BaseEncoder<ExtendedAccessList> {
    private ExtendedAccessEntryEncoder extendedAccessEntryEncoder;

    @Autowired
    public ExtendedAccessListEncoder(ExtendedAccessEntryEncoder extendedAccessEntryEncoder) {
        this.extendedAccessEntryEncoder = extendedAccessEntryEncoder;
    }

    @Override
    public ExtendedAccessList encode(SmartCLIReader reader) {
        ExtendedAccessList extendedAccessList = new ExtendedAccessList();
        // The name is read first and the entries second, in that order on the shared reader.
        extendedAccessList.setName(reader.getValue("/extendedAccessListName", "access-list-name"));
        // Entries is an empty list, not null, when no entry lines follow.
        extendedAccessList.setEntries(extendedAccessEntryEncoder.encodeAll(reader));

        return extendedAccessList;
    }
}
