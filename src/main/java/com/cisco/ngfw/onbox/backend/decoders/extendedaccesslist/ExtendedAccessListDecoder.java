/*
 * Writes one extended access list. The list name goes under the name path, and then the injected
 * entry decoder writes the entries and calls duplicateLast between them.
 */
package com.cisco.ngfw.onbox.backend.decoders.extendedaccesslist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExtendedAccessListDecoder extends BaseDecoder<ExtendedAccessList> {

    private ExtendedAccessEntryDecoder extendedAccessEntryDecoder;

    @Autowired
    public ExtendedAccessListDecoder(ExtendedAccessEntryDecoder extendedAccessEntryDecoder){
        this.extendedAccessEntryDecoder = extendedAccessEntryDecoder;
    }

    @Override
    public void decode(final ExtendedAccessList extendedAccessList, final SmartCLIWriter writer) {
            // The name is written first, and the list is dereferenced directly, so the caller must
            // pass a non-null list.
            writer.setValue("/extendedAccessListName", "access-list-name", extendedAccessList.getName());

            extendedAccessEntryDecoder.decode(extendedAccessList.getEntries(), writer);
    }
}
