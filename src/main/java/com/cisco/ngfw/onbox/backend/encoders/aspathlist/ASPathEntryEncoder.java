/*
 * Collects AS-path access-list entries from a SmartCLIReader, turning each /aspathAction line into
 * an ASPathEntry with its action and regular expression.
 */
package com.cisco.ngfw.onbox.backend.encoders.aspathlist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.EntryAction;
import com.cisco.ngfw.onbox.models.aspath.ASPathEntry;
import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ASPathEntryEncoder extends BaseEncoder<ASPathEntry> {

    @Override
    public List<ASPathEntry> encodeAll(SmartCLIReader reader) {
        // When no /aspathAction line is present, an empty list is returned rather than null.
        List<ASPathEntry> asPathEntries = new ArrayList<>();
        while (reader.hasNext("/aspathAction")) {
            ASPathEntry asPathEntry = new ASPathEntry();
            // The action string is mapped to an EntryAction constant through EnumType.toEnum,
            // while the regex is read from the same line with peekValue.
            asPathEntry.setAction(EnumType.toEnum(EntryAction.class,
                    reader.getValue("/aspathAction", "action")));
            asPathEntry.setRegularExpression(reader.peekValue("/aspathAction", "regex"));
            asPathEntries.add(asPathEntry);
        }
        return asPathEntries;
    }
}
