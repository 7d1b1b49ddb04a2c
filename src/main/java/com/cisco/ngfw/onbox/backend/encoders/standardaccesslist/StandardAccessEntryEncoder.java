/*
 * Builds the entry list of a standard access list from a SmartCLI reader. Each
 * "/pseudoConfigureAction" record starts a new entry that carries its action. The
 * "/standardAccessListAction" records that follow are added to that entry as network objects.
 * StandardAccessListEncoder calls encodeAll after it has read the list name from the same reader.
 */
package com.cisco.ngfw.onbox.backend.encoders.standardaccesslist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.EntryAction;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.acl.StandardAccessEntry;
import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class StandardAccessEntryEncoder extends BaseEncoder<StandardAccessEntry> {

    @Override
    public List<StandardAccessEntry> encodeAll(SmartCLIReader smartCliReader) {
        List<StandardAccessEntry> std_acl_entries = new ArrayList<StandardAccessEntry>();
        // Each pass of the outer loop makes one entry. When no action record is present, the
        // result is an empty list rather than null.
        while (smartCliReader.hasNext("/pseudoConfigureAction")) {
            EntryAction entryAction = EnumType.toEnum(EntryAction.class,
                    smartCliReader.getValue("/pseudoConfigureAction", "action"));
            StandardAccessEntry entry = new StandardAccessEntry();
            entry.setAction(entryAction);
            // The inner loop gathers every network record that hasNext reports before the outer
            // test runs again, so each network belongs to the action read just before it.
            while (smartCliReader.hasNext("/standardAccessListAction")) {
                entry.getNetworks().add(smartCliReader.getEntityValue(NetworkObjectBase.class,
                        "/standardAccessListAction", "network-object"));
            }
            std_acl_entries.add(entry);
        }
        return std_acl_entries;
    }

}
